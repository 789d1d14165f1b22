package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import com.evlerio.softphone.data.MobileWorkspace

/**
 * Nine Function0 fields in a row, onBack to onOpenBatterySettings; only position ties each one to
 * its parameter in recomposeSettingsPage.
 */
class RecomposeSettingsPageLambda(
    @JvmField val callSettings: Boolean,
    @JvmField val userEmail: String,
    @JvmField val workspace: MobileWorkspace,
    @JvmField val voiceRegistered: Boolean,
    @JvmField val registrationMessage: String,
    @JvmField val onBack: Function0<*>,
    @JvmField val onRequestNotificationPermission: Function0<*>,
    @JvmField val onRequestMicPermission: Function0<*>,
    @JvmField val onRequestCallPermissions: Function0<*>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val onOpenSystemSettings: Function0<*>,
    @JvmField val onTestRingtone: Function0<*>,
    @JvmField val onResetAudio: Function0<*>,
    @JvmField val onOpenBatterySettings: Function0<*>,
    @JvmField val onSetOption: Function1<*, *>,
    @JvmField val changedFlags: Int,
    @JvmField val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Passes seventeen fields, then composer and changed, and returns the result of
     * recomposeSettingsPage as Any?.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return recomposeSettingsPage(callSettings, userEmail, workspace, voiceRegistered, registrationMessage, onBack, onRequestNotificationPermission, onRequestMicPermission, onRequestCallPermissions, onRefresh, onOpenSystemSettings, onTestRingtone, onResetAudio, onOpenBatterySettings, onSetOption, changedFlags, defaultFlags, composer, changed)
    }
}
