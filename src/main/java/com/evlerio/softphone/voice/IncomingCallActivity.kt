package com.evlerio.softphone.voice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.evlerio.softphone.ui.IncomingCallScreen
import com.evlerio.softphone.ui.theme.PbxTheme
import com.twilio.voice.CallInvite

/**
 * Answer and decline screen for one call invite, started from the incoming-call notification.
 */
class IncomingCallActivity : ComponentActivity() {
    private lateinit var calls: CallManager
    private var invite: CallInvite? = null
    /**
     * Once true, cancel broadcasts are ignored and reaching IDLE closes the screen.
     */
    private var accepted = false

    private val cancelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A cancel that arrives after answering must not close the screen over the live call.
            if (!accepted) finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A screen recreated during an answered call, as on rotation, stays answered.
        accepted = savedInstanceState?.getBoolean("accepted") == true
        calls = CallManager.get(this)
        invite = IntentCompat.getParcelableExtra(intent, IncomingCallNotifier.EXTRA_INVITE, CallInvite::class.java)
        // Nothing to answer without an invite, so the screen closes before the receiver is
        // registered.
        if (invite == null) {
            finish()
            return
        }
        // Not exported, so only this app's own cancel broadcast can close the screen.
        ContextCompat.registerReceiver(
            this,
            cancelReceiver,
            IntentFilter(IncomingCallNotifier.ACTION_CANCEL),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        setContent {
            PbxTheme {
                val ui by calls.ui.collectAsState()

                // Close the screen once an answered call has ended.
                LaunchedEffect(ui.state) {
                    // IDLE is also the state before answering, so without the accepted check the
                    // screen would close right away.
                    if (accepted && ui.state == CallManager.State.IDLE) {
                        finish()
                    }
                }

                IncomingCallScreen(
                    caller = invite?.from ?: "Unknown caller",
                    accepted = accepted,
                    deviceMessage = ui.message,
                    muted = ui.muted,
                    onAnswer = {
                        accepted = true
                        IncomingCallNotifier.dismissNotification(this@IncomingCallActivity)
                        invite?.let { calls.accept(it) }
                    },
                    onDecline = {
                        IncomingCallNotifier.dismissNotification(this@IncomingCallActivity)
                        invite?.let { calls.reject(it) }
                        finish()
                    },
                    onHangUp = { calls.hangup() },
                    onToggleMute = { calls.toggleMute() },
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("accepted", accepted)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering throws if onCreate finished early and never registered the receiver.
        runCatching { unregisterReceiver(cancelReceiver) }
    }
}
