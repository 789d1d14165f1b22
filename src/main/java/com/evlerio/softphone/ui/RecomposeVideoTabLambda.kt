package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer

/**
 * onOpenMeeting and onVideoCall are both Function1, and onLoginRequest and onRefresh are both
 * Function0; swapping either pair still compiles.
 */
class RecomposeVideoTabLambda(
    @JvmField val loggedIn: Boolean,
    @JvmField val meetings: List<*>,
    @JvmField val contacts: List<*>,
    @JvmField val loading: Boolean,
    @JvmField val error: String,
    @JvmField val onLoginRequest: Function0<*>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val onCreateMeeting: Function2<*, *, *>,
    @JvmField val onOpenMeeting: Function1<*, *>,
    @JvmField val onVideoCall: Function1<*, *>,
    @JvmField val changedFlags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Forwards eleven fields, then composer and changed, to recomposeVideoTab.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return recomposeVideoTab(loggedIn, meetings, contacts, loading, error, onLoginRequest, onRefresh, onCreateMeeting, onOpenMeeting, onVideoCall, changedFlags, composer, changed)
    }
}
