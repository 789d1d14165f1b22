/*
 * Fetches one conversation's messages through the activity's api and hands the Result, success or
 * failure, unchanged to done.
 */
package com.evlerio.softphone

import com.evlerio.softphone.data.ConversationMessage

internal class ConversationLoad(
    private val done: (Result<List<ConversationMessage>>) -> Unit,
    private val activity: MainActivity,
    private val conversationId: String,
) {
    suspend fun load() {
        done(activity.api.conversationMessages(conversationId))
    }
}
