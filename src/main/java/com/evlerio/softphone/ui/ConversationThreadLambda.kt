package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.evlerio.softphone.data.Conversation

/**
 * Same field types as RecomposeConversationThreadLambda but forwards to conversationThread, so
 * merging the two would have to pick one target.
 */
class ConversationThreadLambda(
    @JvmField val conversation: Conversation,
    @JvmField val messages: List<*>,
    @JvmField val loading: Boolean,
    @JvmField val error: String,
    @JvmField val sending: Boolean,
    @JvmField val onBack: Function0<*>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val onSend: Function3<*, *, *, *>,
    @JvmField val onCall: Function0<*>,
    @JvmField val modifier: Modifier,
    @JvmField val changedFlags: Int,
    @JvmField val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Passes every field on unchanged; nothing is checked or defaulted here.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return conversationThread(conversation, messages, loading, error, sending, onBack, onRefresh, onSend, onCall, modifier, changedFlags, defaultFlags, composer, changed)
    }
}
