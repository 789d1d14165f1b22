package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer

/**
 * Holds eighteen values. onLoadTeamMessages to onOpenDirectChannel are all Function2 and
 * onSendMessageWithBody and onSendChannelMessage are both Function3, so reordering them compiles
 * silently.
 */
class RecomposeMessagesTabLambda(
    @JvmField val loggedIn: Boolean,
    @JvmField val conversations: List<*>,
    @JvmField val loading: Boolean,
    @JvmField val error: String,
    @JvmField val onLoginRequest: Function0<*>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val onLoadConversation: Function2<*, *, *>,
    @JvmField val onSendMessageWithBody: Function3<*, *, *, *>,
    @JvmField val teamChannels: List<*>,
    @JvmField val contacts: List<*>,
    @JvmField val userId: String,
    @JvmField val onLoadTeamMessages: Function2<*, *, *>,
    @JvmField val onJoinChannel: Function2<*, *, *>,
    @JvmField val onOpenDirectChannel: Function2<*, *, *>,
    @JvmField val onSendChannelMessage: Function3<*, *, *, *>,
    @JvmField val onClose: Function0<*>,
    @JvmField val changedFlags: Int,
    @JvmField val changedFlags1: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Passes loggedIn to changedFlags1 in order; a new field must go in at the matching position in
     * recomposeMessagesTab too.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return recomposeMessagesTab(loggedIn, conversations, loading, error, onLoginRequest, onRefresh, onLoadConversation, onSendMessageWithBody, teamChannels, contacts, userId, onLoadTeamMessages, onJoinChannel, onOpenDirectChannel, onSendChannelMessage, onClose, changedFlags, changedFlags1, composer, changed)
    }
}
