/*
 * Wraps the Twilio Voice SDK to register for incoming calls, place, accept, reject and end calls,
 * and publishes call status as a stream of immutable Ui snapshots. Public methods start an action
 * and set an early state such as CONNECTING. The SDK listeners then move that state forward as
 * callbacks arrive. The activeCall handle is shared between the public methods and callListener,
 * and mute only acts while it is set. One process-wide instance comes from get, which also holds a
 * single MediaPlayer for voicemail playback.
 */
package com.evlerio.softphone.voice

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.ConnectOptions
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The private constructor means instances come only from get, which passes the application
 * context.
 */
class CallManager private constructor(private val appContext: Context) {
    enum class State { IDLE, INCOMING, CONNECTING, RINGING, CONNECTED, ERROR }
    data class Ui(
        val state: State = State.IDLE,
        val message: String? = null,
        val muted: Boolean = false,
        val speakerOn: Boolean = false,
        val peer: String? = null,
        val voiceRegistered: Boolean = false,
        val voiceRegistrationMessage: String? = null
    )

    /**
     * Each update replaces the whole snapshot through copy, so fields not named keep their values;
     * for example, a state change during a call keeps muted and speakerOn.
     */
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()
    private val audioManager = appContext.getSystemService(AudioManager::class.java)
    /**
     * It is set by call, accept and onConnected, and cleared by hangup, onConnectFailure and
     * onDisconnected, which compares against it by identity.
     */
    private var activeCall: Call? = null

    fun register(accessToken: String, fcmToken: String) {
        // The ready flag is cleared before the SDK answers; onRegistered or onError replaces the
        // message later.
        _ui.value = _ui.value.copy(voiceRegistered = false, voiceRegistrationMessage = "Registering incoming calls...")
        Voice.register(accessToken, Voice.RegistrationChannel.FCM, fcmToken, registrationListener)
    }

    fun registrationSkipped(message: String) {
        _ui.value = _ui.value.copy(voiceRegistered = false, voiceRegistrationMessage = message)
    }

    fun registrationFailed(message: String) {
        _ui.value = _ui.value.copy(voiceRegistered = false, voiceRegistrationMessage = message)
    }

    fun call(accessToken: String, to: String) {
        val options = ConnectOptions.Builder(accessToken).params(mapOf("To" to to)).build()
        set(State.CONNECTING, "Calling $to…", peer = to)
        // The handle is stored at once, so hangup can end a call that is still connecting.
        activeCall = Voice.connect(appContext, options, callListener)
    }

    fun accept(invite: CallInvite) {
        set(State.CONNECTING, "Connecting…", peer = invite.from)
        activeCall = invite.accept(appContext, callListener)
    }

    fun reject(invite: CallInvite) {
        invite.reject(appContext)
        set(State.IDLE, null)
    }

    fun hangup() {
        // Because the handle is cleared before onDisconnected arrives, that callback's identity
        // check sees null and the Ui still returns to IDLE.
        activeCall?.disconnect()
        activeCall = null
    }

    fun toggleMute(): Boolean {
        // With no call there is nothing to mute, so Ui.muted stays as it was and false is
        // returned.
        val call = activeCall ?: return false
        // The next value comes from the call itself, not from Ui.muted.
        val next = !call.isMuted
        call.mute(next)
        _ui.value = _ui.value.copy(muted = next)
        return next
    }

    fun toggleSpeaker(): Boolean {
        // Unlike mute, this needs no active call and takes the next value from Ui.speakerOn.
        // onDisconnected later restores normal mode with the speaker off.
        val next = !_ui.value.speakerOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = next
        _ui.value = _ui.value.copy(speakerOn = next)
        return next
    }

    fun fail(message: String) = set(State.ERROR, message)

    private var voicemailPlayer: MediaPlayer? = null

    /** Plays a downloaded voicemail file; false when the player can't open it. */
    fun playVoicemail(path: String): Boolean = runCatching {
        // Any earlier player is released first, so at most one is held. If setDataSource or
        // prepare throws, the field stays null and the result is false.
        voicemailPlayer?.release()
        voicemailPlayer = null
        voicemailPlayer = MediaPlayer().apply { setDataSource(path); prepare(); start() }
    }.isSuccess

    /**
     * The peer defaults to the current one, so status updates keep the caller's name unless a new
     * one is given.
     */
    private fun set(state: State, message: String?, peer: String? = _ui.value.peer) {
        _ui.value = _ui.value.copy(state = state, message = message, peer = peer)
    }

    private val registrationListener = object : RegistrationListener {
        override fun onRegistered(accessToken: String, fcmToken: String) {
            _ui.value = _ui.value.copy(
                voiceRegistered = true,
                voiceRegistrationMessage = "Incoming calls ready"
            )
        }

        override fun onError(
            error: RegistrationException,
            accessToken: String,
            fcmToken: String
        ) {
            // Routing through registrationFailed gives SDK errors and app-reported failures one
            // update path.
            registrationFailed(error.message ?: "Incoming call registration failed")
        }
    }

    private val callListener = object : Call.Listener {
        override fun onConnectFailure(call: Call, error: CallException) {
            // Clearing the handle makes toggleMute do nothing, and ERROR stays until the next
            // action.
            activeCall = null; set(State.ERROR, error.message)
        }

        override fun onRinging(call: Call) = set(State.RINGING, "Ringing…")
        override fun onConnected(call: Call) {
            activeCall = call; set(State.CONNECTED, "Connected")
        }

        override fun onReconnecting(call: Call, error: CallException) =
            set(State.CONNECTING, "Reconnecting…")

        override fun onReconnected(call: Call) = set(State.CONNECTED, "Connected")
        override fun onDisconnected(call: Call, error: CallException?) {
            // A late disconnect of an earlier call leaves the call placed since then as it is.
            if (activeCall != null && activeCall !== call) return
            // The speaker and communication mode that toggleSpeaker set end with the call.
            audioManager.mode = AudioManager.MODE_NORMAL
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
            activeCall = null; _ui.value = _ui.value.copy(
                state = State.IDLE,
                message = error?.message,
                muted = false,
                speakerOn = false,
                peer = null
            )
        }

        // Quality warnings are not surfaced in the UI.
        override fun onCallQualityWarningsChanged(
            call: Call,
            currentWarnings: Set<Call.CallQualityWarning>,
            previousWarnings: Set<Call.CallQualityWarning>
        ) {
        }
    }

    companion object {
        @Volatile
        private var instance: CallManager? = null
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: CallManager(context.applicationContext).also {
                instance = it
            }
        }
    }
}
