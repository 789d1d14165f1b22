/*
 * Simulates incoming calls by feeding push messages into a PbxMessagingService built by
 * Robolectric. It then launches IncomingCallActivity from the notification's full-screen intent,
 * as the system would. An empty compose rule is used because ActivityScenario, not the rule,
 * starts the activity. The tests follow the notification and screen through answer, recreation,
 * cancel, decline and hang-up, reading call state from CallManager.get(app).
 */
package com.evlerio.softphone

import android.app.NotificationManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.evlerio.softphone.voice.CallManager
import com.evlerio.softphone.voice.IncomingCallActivity
import com.evlerio.softphone.voice.PbxMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.twilio.voice.KEY_CALL_SID
import com.twilio.voice.KEY_FROM
import com.twilio.voice.KEY_MESSAGE_TYPE
import com.twilio.voice.KEY_TO
import com.twilio.voice.MESSAGE_TYPE_CALL
import com.twilio.voice.MESSAGE_TYPE_CANCEL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    @get:Rule(order = 0) val pbx = PbxRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PbxApp>()
    /**
     * A getter, so every read returns the shadow manager's current notifications.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Each push builds a fresh service instance. The message uses the Twilio voice keys with call
     * SID CA1.
     */
    private fun push(type: String) = Robolectric.buildService(PbxMessagingService::class.java).create().get().onMessageReceived(
        RemoteMessage(mapOf(KEY_MESSAGE_TYPE to type, KEY_CALL_SID to "CA1", KEY_FROM to "+14155550123", KEY_TO to "+14155550100"))
    )

    /** An invite arrives by push; its notification's full-screen intent opens the call screen. */
    private fun ring(): ActivityScenario<IncomingCallActivity> {
        push(MESSAGE_TYPE_CALL)
        // single() requires exactly one notification per invite, so any earlier one must already
        // be gone.
        val notification = notifications.single()
        assertEquals(PbxApp.CHANNEL_INCOMING, notification.channelId)
        // savedIntent is the Intent wrapped by the full-screen PendingIntent.
        return ActivityScenario.launch<IncomingCallActivity>(shadowOf(notification.fullScreenIntent).savedIntent)
            .also { compose.onNodeWithText("+14155550123").assertExists() }
    }

    private fun ActivityScenario<IncomingCallActivity>.isClosing(): Boolean {
        var finishing = false
        // onActivity runs on the main thread, and the local var carries its result out.
        onActivity { finishing = it.isFinishing }
        return finishing
    }

    /** Robolectric leaves a finished activity undestroyed, so the scenario is closed once it finishes. */
    private fun ActivityScenario<IncomingCallActivity>.waitClosed() {
        compose.waitUntil(10_000) { isClosing() }
        close()
    }

    @Test
    fun pushedInviteIsAnsweredMutedAndHungUp() {
        val screen = ring()
        compose.click("Answer")
        // Answering removes the incoming-call notification.
        assertEquals(emptyList<Any>(), notifications)
        compose.waitUntil(10_000) { CallManager.get(app).ui.value.state == CallManager.State.CONNECTED }
        compose.onNodeWithText("Connected").assertExists()
        // Turning the device recreates the screen; the answered call keeps its controls.
        screen.recreate()
        // After recreation, the screen shows the live call's controls, not Answer.
        compose.onNodeWithText("Answer").assertDoesNotExist()
        compose.click("Mute")
        compose.onNodeWithText("Unmute").assertExists()
        // A cancel arriving after the answer leaves the live call on screen.
        push(MESSAGE_TYPE_CANCEL)
        // Lets the cancel be processed before checking that the screen is still open.
        compose.waitForIdle()
        assertFalse(screen.isClosing())
        compose.click("Hang up")
        // Hanging up finishes the screen.
        screen.waitClosed()
    }

    @Test
    fun unansweredScreenClosesOnCancelPushOrDecline() {
        val cancelled = ring()
        push(MESSAGE_TYPE_CANCEL)
        cancelled.waitClosed()
        // A cancel before answering also clears the notification.
        assertEquals(emptyList<Any>(), notifications)
        // The second invite reuses CA1, and single() inside ring() passes only because the first
        // notification was removed.
        val declined = ring()
        compose.click("Decline")
        declined.waitClosed()
        assertEquals(emptyList<Any>(), notifications)
    }
}
