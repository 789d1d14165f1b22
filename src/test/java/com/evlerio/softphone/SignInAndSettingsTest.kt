/*
 * Runs with PbxRule() and no sign-in, so MainActivity starts signed out. The tests cover three
 * flows. A rejected password must show the server's error inside the login sheet. A sheet sign-in
 * must lead to incoming-call registration, shown on the Notifications page under More. The dark
 * mode switch must stay on across activity recreation.
 */
package com.evlerio.softphone

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evlerio.softphone.data.Session
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInAndSettingsTest {
    @get:Rule(order = 0) val pbx = PbxRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun wrongPasswordShowsServerErrorInSheet() {
        // The server's login rejects this password with 401 and its error text, which the next
        // line waits for.
        compose.signInThroughSheet("not-the-password")
        compose.waitForText("Invalid email or password")
        // The Email field still being there shows the sheet stayed open after the failure.
        compose.onNode(hasSetTextAction() and hasText("Email")).assertExists()
        // The check reads a new Session on the activity's context, so it sees what was stored
        // rather than UI state.
        assertFalse(Session(compose.activity).isLoggedIn)
    }

    @Test
    fun signInRegistersForIncomingCalls() {
        compose.signInThroughSheet(ADA_PASSWORD)
        compose.waitForText(", Ada", substring = true)
        compose.openTab("More")
        compose.click("Notifications")
        compose.waitForText("Incoming calls ready")
        compose.onNodeWithText("Registered for incoming calls").assertExists()
    }

    @Test
    fun darkModeStaysOnAfterActivityIsRecreated() {
        compose.openTab("More")
        compose.click("Dark mode")
        // Destroys and rebuilds the activity, so the switch can only be on afterwards if its value
        // outlives the composition.
        compose.activityRule.scenario.recreate()
        // The tab is opened again rather than assuming the rebuilt activity shows More.
        compose.openTab("More")
        compose.onNode(hasText("Dark mode") and isToggleable()).assertIsOn()
    }
}
