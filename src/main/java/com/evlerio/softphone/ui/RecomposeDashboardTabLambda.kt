package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import com.evlerio.softphone.data.MobileWorkspace
import com.evlerio.softphone.voice.CallManager

/**
 * Carries a CallManager.Ui reference as ui alongside twelve callbacks. The reference stays the
 * one captured even if a newer one exists.
 */
class RecomposeDashboardTabLambda(
    @JvmField val loggedIn: Boolean,
    @JvmField val workspace: MobileWorkspace,
    @JvmField val loading: Boolean,
    @JvmField val error: String,
    @JvmField val ui: CallManager.Ui,
    @JvmField val onLoginRequest: Function0<*>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val onTab: Function1<*, *>,
    @JvmField val onHangup: Function0<*>,
    @JvmField val onToggleMute: Function0<*>,
    @JvmField val onToggleSpeaker: Function0<*>,
    @JvmField val onRequestMicPermission: Function0<*>,
    @JvmField val onSetPresence: Function1<*, *>,
    @JvmField val changedFlags: Int,
    @JvmField val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Forwarding is positional: onTab and onSetPresence are both Function1, so their order must
     * follow the parameters of recomposeDashboardTab.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return recomposeDashboardTab(loggedIn, workspace, loading, error, ui, onLoginRequest, onRefresh, onTab, onHangup, onToggleMute, onToggleSpeaker, onRequestMicPermission, onSetPresence, changedFlags, defaultFlags, composer, changed)
    }
}
