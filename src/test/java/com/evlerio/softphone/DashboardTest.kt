/*
 * Checks the signed-in dashboard: greeting, phone numbers, the assistant and voicemail insights,
 * and a presence change that reaches the server. The tests wait for rendered text, then confirm
 * the server state through pbx.api().
 */
package com.evlerio.softphone

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.evlerio.softphone.data.Presence
import com.evlerio.softphone.ui.greetingFor
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule(order = 0) val pbx = PbxRule(ADA, ADA_PASSWORD)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun dashboardShowsGreetingNumbersAndVoicemailInsightThatOpensVoicemail() {
        // The expected greeting comes from the same greetingFor the screen uses, with the current
        // hour, so the test does not depend on the time of day.
        compose.waitForText("${greetingFor(LocalTime.now().hour)}, Ada")
        listOf("+14155550100", "+14155550101", "+12125550150").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Assistant · 3 follow-ups").assertExists()
        // The insight counts 2 unread, matching the two unheard seeded voicemails. Clicking it
        // opens a list that shows a voicemail transcript.
        compose.click("2 unread voicemails")
        compose.waitForText("Hi, this is Lee from Bay Dental", substring = true)
    }

    @Test
    fun choosingBusyInPresenceDialogShowsBusyAfterRefresh() {
        compose.waitForText("Available")
        // Tapping the current presence label opens the presence dialog.
        compose.click("Available")
        compose.click("Busy")
        compose.waitForText("Busy")
        // The server's workspace confirms BUSY was stored, not just displayed.
        assertEquals(Presence.BUSY, runBlocking { pbx.api().workspace() }.getOrThrow().presence)
    }
}
