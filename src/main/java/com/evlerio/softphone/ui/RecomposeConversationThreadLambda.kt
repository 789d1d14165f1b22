package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.evlerio.softphone.data.Conversation

/**
 * Field layout matches ConversationThreadLambda exactly; only the target,
 * recomposeConversationThread, differs.
 */
class RecomposeConversationThreadLambda(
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
     * Forwards the twelve fields by position, then composer and changed, and returns whatever
     * recomposeConversationThread returns.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return recomposeConversationThread(conversation, messages, loading, error, sending, onBack, onRefresh, onSend, onCall, modifier, changedFlags, defaultFlags, composer, changed)
    }
}
