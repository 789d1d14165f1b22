/*
 * Tests the Voicemail tab with Ada signed in. The play test makes every Robolectric MediaPlayer
 * report one second of audio and captures the shadow of the player the app creates. It then checks
 * the transcript, status and unread marks. Finally it waits for playback and matches the
 * downloaded temp file against the player's data source. The other tests check that Mark read
 * changes both the list and the server, and that Open recording fires a view intent or reports an
 * error.
 */
package com.evlerio.softphone

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VoicemailTest {
    @get:Rule(order = 0) val pbx = PbxRule(ADA, ADA_PASSWORD)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Counts nodes showing "Unread", one per unheard voicemail in the list.
     */
    private fun unreadMarks() = compose.onAllNodes(hasText("Unread")).fetchSemanticsNodes().size

    private fun openVoicemail() {
        compose.openTab("Voicemail")
        // Waits for a caller's number to appear as the sign that the list has loaded.
        compose.waitForText("+16505550142")
    }

    /** Clicks the first voicemail's (vm1's) button with the text. */
    private fun clickOnFirstVoicemail(text: String) {
        // Index 0 is the first node in list order, which these tests take to be vm1's button.
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun listsVoicemailsAndPlaysTheFetchedAudio() {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay for any data
        // source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of the latest player created, which the app makes when Play is clicked.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        openVoicemail()
        clickOnFirstVoicemail("Play")
        compose.onNodeWithText("Hi, this is Lee from Bay Dental, please call me back about your appointment.").assertExists()
        compose.onNodeWithText("Pending").assertExists()
        assertEquals(2, unreadMarks())
        // The player starts on the main looper once the audio is in; idling runs that looper.
        compose.waitUntil(10_000) { compose.waitForIdle(); player?.state == ShadowMediaPlayer.State.STARTED }
        // The file must be named for vm1 in the temp directory, and exactly one such file must
        // match the player's source. toDataSource builds the same key setDataSource records.
        val audio = File(System.getProperty("java.io.tmpdir")).listFiles { f -> f.name.startsWith("voicemail-vm1-") }!!
            .single { DataSource.toDataSource(it.path) == player!!.dataSource }
        // The first four bytes must be the WAV header's "RIFF", as written by PbxStandIn's wav().
        assertEquals("RIFF", String(audio.readBytes(), 0, 4))
    }

    @Test
    fun markReadClearsTheUnreadMarkAfterTheRefresh() {
        openVoicemail()
        clickOnFirstVoicemail("Mark read")
        // The count drops from 2 to 1 only once the list is refreshed after the click.
        compose.waitUntil(10_000) { unreadMarks() == 1 }
        // pbx.api() shares the app's session, so this workspace call runs as Ada and checks the
        // server's record rather than the UI.
        assertFalse(runBlocking { pbx.api().workspace() }.getOrThrow().voicemails.first { it.id == "vm1" }.unheard)
    }

    @Test
    fun openRecordingStartsAViewerOrShowsItsErrorWhenNoAppTakesTheUrl() {
        openVoicemail()
        clickOnFirstVoicemail("Open recording")
        // Without activity checks, Robolectric records the intent. Its data is the audio URL built
        // from the server's baseUrl.
        assertEquals(pbx.server.baseUrl + "/api/v1/mobile/voicemails/vm1/audio", shadowOf(compose.activity).nextStartedActivity.dataString)
        // Robolectric starts any intent unless asked to resolve it as a device does.
        shadowOf(compose.activity.application).checkActivities(true)
        clickOnFirstVoicemail("Open recording")
        compose.waitForText("Could not open recording")
    }
}
