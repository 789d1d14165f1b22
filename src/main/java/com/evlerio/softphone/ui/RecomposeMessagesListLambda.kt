package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Fields are read-only vals, so new lists or strings need a new instance.
 */
class RecomposeMessagesListLambda(
    @JvmField val conversations: List<*>,
    @JvmField val teamChannels: List<*>,
    @JvmField val userId: String,
    @JvmField val error: String,
    @JvmField val onOpenConversation: Function1<*, *>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val onOpenChannel: Function1<*, *>,
    @JvmField val onDirectMessage: Function1<*, *>,
    @JvmField val modifier: Modifier,
    @JvmField val changedFlags: Int,
    @JvmField val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * onOpenConversation, onOpenChannel and onDirectMessage are all Function1 and keep their
     * meaning only by position.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return recomposeMessagesList(conversations, teamChannels, userId, error, onOpenConversation, onRefresh, onOpenChannel, onDirectMessage, modifier, changedFlags, defaultFlags, composer, changed)
    }
}
