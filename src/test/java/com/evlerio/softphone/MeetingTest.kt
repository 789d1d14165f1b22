/*
 * Exercises video meetings from the Video tab: creating and opening a room, room chat, signalling
 * with a second NativeMeetingSession in the same process, leaving, joining by code, a contact
 * video call, and a room the server does not know. Sessions poll the server through delayed tasks
 * on the main looper, which Robolectric's paused looper does not run by itself, so pollUntil
 * advances it on each check. roster reads the server's room membership so the tests can check
 * joins and leaves. The @Before step waits for the seeded meeting, so the meeting list has loaded.
 */
package com.evlerio.softphone

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.evlerio.softphone.data.Meeting
import com.evlerio.softphone.video.NativeMeetingSession
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MeetingTest {
    @get:Rule(order = 0) val pbx = PbxRule(ADA, ADA_PASSWORD)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /** Runs the sessions' delayed polls on the paused main looper until the condition holds. */
    private fun pollUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Each check advances looper time by 300 ms and runs the tasks that fall due, for up to 20
        // s of real time.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Reads the room's roster through an events query as peer "probe" from position 0; only the
     * roster is used.
     */
    private fun roster(code: String) = runBlocking { pbx.api().meetingRoomEvents(code, "probe", 0) }.getOrThrow().roster

    @Before
    fun openVideoTab() {
        compose.openTab("Video")
        compose.waitForText("Weekly standup")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun createdMeetingJoinsChatsConnectsWithAnotherDeviceAndLeaves() {
        type("Meeting title", "Design review")
        compose.click("Create")
        compose.waitForText("Created Design review")
        // The first Open belongs to the meeting just created.
        compose.onAllNodes(hasText("Open") and hasClickAction()).onFirst().performClick()
        compose.waitForText("Android phone")
        type("Message", "Hello room")
        compose.onNodeWithContentDescription("Send").performClick()
        // Excluding editable nodes means the message must appear in the chat, not only in the
        // field.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Hello room") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("Message")).assertExists()

        val meeting = runBlocking { pbx.api().meetings() }.getOrThrow().first { it.title == "Design review" }
        // The server holds exactly that one message for the room.
        assertEquals(listOf("Hello room"), runBlocking { pbx.api().meetingRoomMessages(meeting.joinCode) }.getOrThrow().map { it.body })
        // A second session, started from the test, joins the same room as another participant.
        val other = NativeMeetingSession(ApplicationProvider.getApplicationContext(), pbx.api(), meeting).apply { start() }
        // Both the second session and the screen must report connected media with 2 in the room.
        pollUntil { other.ui.value.status == "Media connected" && shown("Media connected · 2 in room") }
        // For each roster peer, reads the signals addressed to it from the start. Each payload is
        // classed by its sdp type or, failing that, its first JSON key.
        val kinds = roster(meeting.joinCode).flatMap { peer ->
            runBlocking { pbx.api().meetingRoomEvents(meeting.joinCode, peer.peerId, 0) }.getOrThrow().signals
                .map { JSONObject(it.payloadJson).let { p -> p.optJSONObject("sdp")?.getString("type") ?: p.keys().next() } }
        }
        // Offer, answer and candidate messages all passed through the server.
        assertEquals(setOf("offer", "answer", "candidate"), kinds.toSet())

        compose.click("Leave")
        compose.waitUntil { !shown("Room chat") }
        // After Leave, the server roster drops to 1, the second session alone.
        pollUntil { roster(meeting.joinCode).size == 1 }
        other.close()
    }

    @Test
    fun joinCodeAndContactVideoCallOpenTheConferenceAndUnknownCodeShowsError() {
        type("Join code", "nosuch")
        compose.click("Join")
        // Joining a code the server does not know shows its error.
        compose.waitForText("Unknown meeting: nosuch")
        val later = runBlocking { pbx.api().createMeeting("Late sync") }.getOrThrow()
        // The field is now matched by its content "nosuch", which is replaced with the new
        // meeting's join code.
        compose.onNode(hasSetTextAction() and hasText("nosuch")).performTextReplacement(later.joinCode)
        compose.click("Join")
        compose.waitForText("Late sync")
        compose.waitForText("Android phone")
        compose.click("Leave")
        // Index 1 picks the second contact's Video call button.
        compose.onAllNodes(hasText("Video call") and hasClickAction())[1].performScrollTo().performClick()
        compose.waitForText("Video call with Sam Agent")
        compose.waitForText("Android phone")
    }

    @Test
    fun sessionForARoomTheServerDoesNotKnowReportsItCannotJoin() {
        // A Meeting built locally with join code "gone", which the server does not have.
        val session = NativeMeetingSession(ApplicationProvider.getApplicationContext(), pbx.api(), Meeting("mt0", "Gone", "gone", "/meet/gone", "ended", ""))
        session.start()
        pollUntil { session.ui.value.status == "Unable to join meeting" }
        // The session keeps the server's error text separate from its status.
        assertEquals("Unknown meeting: gone", session.ui.value.error)
        session.close()
    }
}
