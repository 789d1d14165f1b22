package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.evlerio.softphone.data.TeamChannel

/**
 * The modifier field sits between two Function0 fields, not at the end.
 */
class RecomposeChannelThreadLambda(
    @JvmField val channel: TeamChannel,
    @JvmField val messages: List<*>,
    @JvmField val loading: Boolean,
    @JvmField val error: String,
    @JvmField val onBack: Function0<*>,
    @JvmField val onSend: Function3<*, *, *, *>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val modifier: Modifier,
    @JvmField val onJoin: Function0<*>,
    @JvmField val changedFlags: Int,
    @JvmField val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Forwards all eleven fields, then composer and changed. onBack, onRefresh and onJoin are all
     * Function0 and tied to their slots only by position.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return recomposeChannelThread(channel, messages, loading, error, onBack, onSend, onRefresh, modifier, onJoin, changedFlags, defaultFlags, composer, changed)
    }
}
