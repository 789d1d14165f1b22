package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import com.evlerio.softphone.data.Presence

/**
 * Holds twenty-two values. Thirteen are Function0, so swapping two of them still compiles but
 * wires the wrong callback.
 */
class RecomposeMoreMainPageLambda(
    @JvmField val loggedIn: Boolean,
    @JvmField val userEmail: String,
    @JvmField val orgName: String,
    @JvmField val version: String,
    @JvmField val presence: Presence,
    @JvmField val darkMode: Boolean,
    @JvmField val registrationMessage: String,
    @JvmField val onLoginRequest: Function0<*>,
    @JvmField val onLogout: Function0<*>,
    @JvmField val onOpenNotifications: Function0<*>,
    @JvmField val onOpenCallSettings: Function0<*>,
    @JvmField val onOpenAdmin: Function0<*>,
    @JvmField val onOpenAbout: Function0<*>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val onSetDarkMode: Function1<*, *>,
    @JvmField val onOpenHelp: Function0<*>,
    @JvmField val onOpenPrivacy: Function0<*>,
    @JvmField val onOpenLicenses: Function0<*>,
    @JvmField val onOpenFeedback: Function0<*>,
    @JvmField val onOpenStatus: Function0<*>,
    @JvmField val changedFlags: Int,
    @JvmField val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Only position maps each field to a parameter of recomposeMoreMainPage, so field order here
     * and there must change together.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return recomposeMoreMainPage(loggedIn, userEmail, orgName, version, presence, darkMode, registrationMessage, onLoginRequest, onLogout, onOpenNotifications, onOpenCallSettings, onOpenAdmin, onOpenAbout, onRefresh, onSetDarkMode, onOpenHelp, onOpenPrivacy, onOpenLicenses, onOpenFeedback, onOpenStatus, changedFlags, defaultFlags, composer, changed)
    }
}
