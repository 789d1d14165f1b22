package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer

/**
 * Holds ten values fixed for this instance's life, so every call reuses the same captured values.
 */
class RecomposeVoicemailTabLambda(
    @JvmField val loggedIn: Boolean,
    @JvmField val voicemails: List<*>,
    @JvmField val loading: Boolean,
    @JvmField val error: String,
    @JvmField val onLoginRequest: Function0<*>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val onPlayVoicemail: Function1<*, *>,
    @JvmField val onMarkVoicemailRead: Function1<*, *>,
    @JvmField val onOpenExternalUrl: Function1<*, *>,
    @JvmField val changedFlags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Fields go out in declaration order, followed by composer and changed.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return recomposeVoicemailTab(loggedIn, voicemails, loading, error, onLoginRequest, onRefresh, onPlayVoicemail, onMarkVoicemailRead, onOpenExternalUrl, changedFlags, composer, changed)
    }
}
