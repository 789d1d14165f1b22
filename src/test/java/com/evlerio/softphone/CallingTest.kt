/*
 * Places outgoing calls from the keypad, recents and contacts, and checks the outcome through the
 * call manager's ui state as well as the screen. waitForCall polls that state for up to 10 s and
 * then checks the peer once. hangUpToIdle ends a call and confirms the overlay is gone. UI tests
 * first wait for the greeting, so the workspace has loaded before dialing. The last test calls the
 * manager directly and runs the main looper by hand.
 */
package com.evlerio.softphone

import android.media.AudioManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.evlerio.softphone.data.Session
import com.evlerio.softphone.voice.CallManager.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallingTest {
    @get:Rule(order = 0) val pbx = PbxRule(ADA, ADA_PASSWORD)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read goes through the current activity's manager.
     */
    private val calls get() = compose.activity.calls

    private fun waitForCall(state: State, peer: String? = null) {
        compose.waitUntil(10_000) { calls.ui.value.state == state }
        // The peer is compared once, after the state is reached, not polled.
        if (peer != null) assertEquals(peer, calls.ui.value.peer)
    }

    private fun hangUpToIdle() {
        compose.click("Hang up")
        waitForCall(State.IDLE)
        // No "Hang up" node once idle means the call overlay was removed.
        compose.onNodeWithText("Hang up").assertDoesNotExist()
    }

    @Test
    fun keypadCallConnectsAndOverlayMutesSpeakerAndHangsUp() {
        compose.waitForText(", Ada", substring = true)
        compose.openTab("Keypad")
        "5550199".forEach { compose.click(it.toString()) }
        compose.click("Call")
        waitForCall(State.CONNECTED, peer = "5550199")
        // While the call is live, "Connected" appears in exactly two nodes.
        compose.onAllNodesWithText("Connected").assertCountEquals(2)
        compose.click("Mute")
        compose.click("Speaker")
        // The buttons now read as the opposite action, which shows mute and speaker were applied.
        compose.onNodeWithText("Unmute").assertExists()
        compose.onNodeWithText("Speaker off").assertExists()
        hangUpToIdle()
        // Ending the call resets mute, speaker and peer for the next one, and the device's audio.
        calls.ui.value.let { assertEquals(Triple(false, false, null), Triple(it.muted, it.speakerOn, it.peer)) }
        val audio = compose.activity.getSystemService(AudioManager::class.java)
        // The device is back in MODE_NORMAL with speakerphone off.
        assertEquals(AudioManager.MODE_NORMAL to false, audio.mode to audio.isSpeakerphoneOn)
    }

    @Test
    fun voiceTokenFailureShowsTheServersError() {
        compose.waitForText(", Ada", substring = true)
        // The token is replaced after sign-in, so the voice token request fails with the server's
        // message.
        Session(ApplicationProvider.getApplicationContext()).token = "expired"
        compose.openTab("Keypad")
        compose.click("7")
        compose.click("Call")
        waitForCall(State.ERROR)
        compose.waitForText("Invalid token")
        compose.onNodeWithText("Error").assertExists()
    }

    @Test
    fun recentCallAndContactAreCalledBack() {
        compose.waitForText(", Ada", substring = true)
        compose.openTab("Calls")
        listOf("+12125550177", "+16505550142").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Missed · ", substring = true).assertExists()
        // Every recent row has a Call back button, so the ancestor match picks the one inside the
        // +16505550142 row.
        compose.onNode(hasText("Call back") and hasAnyAncestor(hasText("+16505550142"))).performScrollTo().performClick()
        waitForCall(State.CONNECTED, peer = "+16505550142")
        hangUpToIdle()
        compose.openTab("Contacts")
        listOf("Ada Admin", "Sam Agent", "Maria Lopez", "Dan Wu").forEach { compose.onNodeWithText(it).assertExists() }
        // Rows follow the seed: Dan Wu's "Call" is the fourth.
        compose.onAllNodes(hasText("Call") and hasClickAction())[3].performScrollTo().performClick()
        waitForCall(State.CONNECTED, peer = "+12125550177")
    }

    @Test
    fun muteNeedsALiveCallAndAFailedConnectLeavesNone() {
        // Gives manual control of the main looper, so callbacks posted by the call SDK run only
        // when idle() is called.
        val looper = shadowOf(compose.activity.mainLooper)
        // No call: mute changes nothing.
        assertFalse(calls.toggleMute())
        assertFalse(calls.ui.value.muted)
        // A refused connect leaves ERROR with the SDK's message and no call to mute.
        calls.call("", "+15550001")
        looper.idle()
        assertEquals(State.ERROR to "Invalid access token", calls.ui.value.state to calls.ui.value.message)
        // toggleMute returns false when there is no call, both before a call and after the failed
        // one.
        assertFalse(calls.toggleMute())
    }
}
