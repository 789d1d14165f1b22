package com.evlerio.softphone.voice

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evlerio.softphone.data.ApiClient
import com.evlerio.softphone.data.Session
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.Voice
import kotlinx.coroutines.runBlocking

class PbxMessagingService : FirebaseMessagingService() {

    /**
     * Runs when the push token changes, and registration must be repeated with the new token.
     */
    override fun onNewToken(token: String) {
        val session = Session(this)
        // Fetching a voice token needs a logged-in session.
        if (!session.isLoggedIn) return
        val api = ApiClient(session)
        // Waits for the token request so registration finishes before this callback returns.
        runBlocking {
            api.voiceTokenResult()
                .onSuccess { voice ->
                    if (voice.pushConfigured) {
                        CallManager.get(this@PbxMessagingService).register(voice.token, token)
                    } else {
                        // The server gave a token but cannot push calls, so registration is
                        // skipped.
                        CallManager.get(this@PbxMessagingService).registrationSkipped(
                            "Incoming calls need TWILIO_PUSH_CREDENTIAL_SID on the server"
                        )
                    }
                }
                .onFailure {
                    CallManager.get(this@PbxMessagingService).registrationFailed(
                        it.message ?: "Could not get voice token"
                    )
                }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Only Twilio Voice payloads lead to a callback; any other data message has no effect.
        Voice.handleMessage(this, message.data, object : MessageListener {
            override fun onCallInvite(callInvite: CallInvite) {
                IncomingCallNotifier.show(applicationContext, callInvite)
            }

            override fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, error: CallException?) {
                // The caller gave up before an answer: clear the notification and close an
                // unanswered call screen.
                IncomingCallNotifier.cancel(applicationContext)
            }
        })
    }
}
