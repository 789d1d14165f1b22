/*
 * Sends body to one conversation through the activity's api, and done receives the returned Result
 * unchanged whether it succeeded or failed.
 */
package com.evlerio.softphone

import com.evlerio.softphone.data.ConversationMessage

internal class ConversationSend(
    private val done: (Result<ConversationMessage>) -> Unit,
    private val activity: MainActivity,
    private val conversationId: String,
    private val body: String,
) {
    suspend fun send() {
        done(activity.api.sendConversationMessage(conversationId, body))
    }
}
