// Stand-in for the Twilio Voice Android SDK (com.twilio.voice), whose native media engine and
// Twilio's servers can't run here. It holds only what the app calls: Voice.connect, register and
// handleMessage; calls that ring, connect, mute and disconnect through their listener; call invites
// read from push data. Listener callbacks are posted on the main looper, as the real SDK does.
package com.twilio.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable

/** Push data keys and values of a Twilio Voice message (what Voice.handleMessage reads). */
const val KEY_MESSAGE_TYPE = "twi_message_type"
const val MESSAGE_TYPE_CALL = "twilio.voice.call"
const val MESSAGE_TYPE_CANCEL = "twilio.voice.cancel"
const val KEY_CALL_SID = "twi_call_sid"
const val KEY_FROM = "twi_from"
const val KEY_TO = "twi_to"

/** Runs a listener callback later on the main looper (looked up on each use, never cached). */
private fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

object Voice {
    enum class RegistrationChannel { FCM }

    /** Places an outgoing call: it reports ringing, then connected (or a failure for a blank token). */
    fun connect(context: Context, options: ConnectOptions, listener: Call.Listener): Call {
        val call = Call(listener)
        if (options.accessToken.isBlank()) call.fail(CallException("Invalid access token"))
        else call.ring()
        return call
    }

    /** Registers the push token for incoming calls; both tokens must be non-blank. */
    fun register(accessToken: String, channel: RegistrationChannel, fcmToken: String, listener: RegistrationListener) {
        onMain {
            when {
                accessToken.isBlank() -> listener.onError(RegistrationException("Invalid access token"), accessToken, fcmToken)
                fcmToken.isBlank() -> listener.onError(RegistrationException("Invalid $channel token"), accessToken, fcmToken)
                else -> listener.onRegistered(accessToken, fcmToken)
            }
        }
    }

    /**
     * Reads push data: a call message (with a call sid) becomes onCallInvite, a cancel message
     * onCancelledCallInvite; both return true. Any other data returns false and calls nothing.
     */
    fun handleMessage(context: Context, data: Map<String, String>, listener: MessageListener): Boolean {
        val sid = data[KEY_CALL_SID]?.takeIf { it.isNotBlank() } ?: return false
        return when (data[KEY_MESSAGE_TYPE]) {
            MESSAGE_TYPE_CALL -> { listener.onCallInvite(CallInvite(sid, data[KEY_FROM], data[KEY_TO])); true }
            MESSAGE_TYPE_CANCEL -> { listener.onCancelledCallInvite(CancelledCallInvite(sid, data[KEY_FROM], data[KEY_TO]), null); true }
            else -> false
        }
    }
}

class ConnectOptions private constructor(val accessToken: String, val params: Map<String, String>) {
    class Builder(private val accessToken: String) {
        private var params: Map<String, String> = emptyMap()
        fun params(params: Map<String, String>) = apply { this.params = params.toMap() }
        fun build() = ConnectOptions(accessToken, params)
    }
}

class Call internal constructor(private val listener: Listener) {
    private enum class State { CONNECTING, RINGING, CONNECTED, DISCONNECTED }

    private var state = State.CONNECTING

    var isMuted = false
        private set

    fun mute(mute: Boolean) {
        isMuted = mute
    }

    /** Ends the call; a call not yet ended reports onDisconnected. */
    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        onMain { listener.onDisconnected(this, null) }
    }

    /** Outgoing: ringing, then (in a later main-looper turn) connected, unless ended first. */
    internal fun ring() = onMain {
        if (state == State.CONNECTING) {
            state = State.RINGING
            listener.onRinging(this)
            connect()
        }
    }

    internal fun connect() = onMain {
        if (state == State.CONNECTING || state == State.RINGING) {
            state = State.CONNECTED
            listener.onConnected(this)
        }
    }

    internal fun fail(error: CallException) {
        state = State.DISCONNECTED
        onMain { listener.onConnectFailure(this, error) }
    }

    interface Listener {
        fun onConnectFailure(call: Call, error: CallException)
        fun onRinging(call: Call)
        fun onConnected(call: Call)
        fun onReconnecting(call: Call, error: CallException)
        fun onReconnected(call: Call)
        fun onDisconnected(call: Call, error: CallException?)
        fun onCallQualityWarningsChanged(
            call: Call,
            currentWarnings: Set<CallQualityWarning>,
            previousWarnings: Set<CallQualityWarning>
        )
    }

    /** This stand-in measures no call quality, so it never reports a warning. */
    enum class CallQualityWarning
}

/** An incoming call read from push data; Parcelable so it rides in an Intent extra. */
class CallInvite(val callSid: String, val from: String?, val to: String?) : Parcelable {
    /** Answers the invite: the returned call reports connected. */
    fun accept(context: Context, listener: Call.Listener): Call = Call(listener).also { it.connect() }

    /** Declines the invite; the stand-in has no server to tell, so nothing is reported. */
    fun reject(context: Context) = Unit

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(callSid)
        dest.writeString(from)
        dest.writeString(to)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CallInvite> {
            override fun createFromParcel(source: Parcel) =
                CallInvite(source.readString().orEmpty(), source.readString(), source.readString())

            override fun newArray(size: Int) = arrayOfNulls<CallInvite>(size)
        }
    }
}

/** An invite the caller gave up on before it was answered. */
class CancelledCallInvite(val callSid: String, val from: String?, val to: String?)

class CallException(message: String?) : Exception(message)

class RegistrationException(message: String?) : Exception(message)

interface RegistrationListener {
    fun onRegistered(accessToken: String, fcmToken: String)
    fun onError(error: RegistrationException, accessToken: String, fcmToken: String)
}

interface MessageListener {
    fun onCallInvite(callInvite: CallInvite)
    fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, error: CallException?)
}
