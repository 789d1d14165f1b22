package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import com.evlerio.softphone.data.MobileWorkspace

/**
 * Holds thirty values. onLoadAdminOptions to onUpdateIvr span Function1 to Function6, so their
 * arities pin their slots, but the Function0 runs onLoginRequest to onRequestCallPermissions and
 * onPageOpened to onAboutShown have no such check.
 */
class RecomposeMoreTabLambda(
    @JvmField val loggedIn: Boolean,
    @JvmField val userEmail: String,
    @JvmField val workspace: MobileWorkspace,
    @JvmField val loading: Boolean,
    @JvmField val error: String,
    @JvmField val onLoginRequest: Function0<*>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val onLogout: Function0<*>,
    @JvmField val onRequestMicPermission: Function0<*>,
    @JvmField val onRequestNotificationPermission: Function0<*>,
    @JvmField val onRequestCallPermissions: Function0<*>,
    @JvmField val onLoadAdminOptions: Function1<*, *>,
    @JvmField val onOpenExternalUrl: Function1<*, *>,
    @JvmField val onAreaCodeLookup: Function2<*, *, *>,
    @JvmField val onBuyNumber: Function3<*, *, *, *>,
    @JvmField val onCreateRoute: Function4<*, *, *, *, *>,
    @JvmField val onCreateIvr: Function5<*, *, *, *, *, *>,
    @JvmField val onUpdateIvr: Function6<*, *, *, *, *, *, *>,
    @JvmField val darkMode: Boolean,
    @JvmField val onSetDarkMode: Function1<*, *>,
    @JvmField val voiceRegistered: Boolean,
    @JvmField val registrationMessage: String,
    @JvmField val onPageOpened: Function0<*>,
    @JvmField val onPageClosed: Function0<*>,
    @JvmField val onPermissionsChanged: Function0<*>,
    @JvmField val onAdminLoaded: Function0<*>,
    @JvmField val onAboutShown: Function0<*>,
    @JvmField val changedFlags: Int,
    @JvmField val changedFlags1: Int,
    @JvmField val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * changedFlags to defaultFlags are Ints placed just before composer and changed, so inserting
     * another Int field shifts these positional arguments.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return recomposeMoreTab(loggedIn, userEmail, workspace, loading, error, onLoginRequest, onRefresh, onLogout, onRequestMicPermission, onRequestNotificationPermission, onRequestCallPermissions, onLoadAdminOptions, onOpenExternalUrl, onAreaCodeLookup, onBuyNumber, onCreateRoute, onCreateIvr, onUpdateIvr, darkMode, onSetDarkMode, voiceRegistered, registrationMessage, onPageOpened, onPageClosed, onPermissionsChanged, onAdminLoaded, onAboutShown, changedFlags, changedFlags1, defaultFlags, composer, changed)
    }
}
