package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * onCreateChannel to onOpenDirectChannel are all Function2, so only a match with the parameter
 * order of recomposeTeamChannelTools keeps them straight.
 */
class RecomposeTeamChannelToolsLambda(
    @JvmField val loggedIn: Boolean,
    @JvmField val teamChannels: List<*>,
    @JvmField val contacts: List<*>,
    @JvmField val error: String,
    @JvmField val onLoginRequest: Function0<*>,
    @JvmField val onCreateChannel: Function2<*, *, *>,
    @JvmField val onAddChannelMember: Function2<*, *, *>,
    @JvmField val onOpenDirectChannel: Function2<*, *, *>,
    @JvmField val onSendChannelMessage: Function3<*, *, *, *>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val modifier: Modifier,
    @JvmField val changedFlags: Int,
    @JvmField val changedFlags1: Int,
    @JvmField val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Composer and changed always come last, after the three trailing Int fields.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return recomposeTeamChannelTools(loggedIn, teamChannels, contacts, error, onLoginRequest, onCreateChannel, onAddChannelMember, onOpenDirectChannel, onSendChannelMessage, onRefresh, modifier, changedFlags, changedFlags1, defaultFlags, composer, changed)
    }
}
