/*
 * Checks first launch with a PbxRule given no credentials: the incoming-call notification channel
 * exists and the dashboard asks the user to sign in. It then signs in through the sheet and back
 * out. The server rule is outer, so it is set up before MainActivity starts.
 */
package com.evlerio.softphone

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val pbx = PbxRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithChannelAndSignInPrompt() {
        val manager = compose.activity.getSystemService(NotificationManager::class.java)!!
        // The channel already exists once the activity has launched, before any call arrives.
        assertNotNull(manager.getNotificationChannel(PbxApp.CHANNEL_INCOMING))
        compose.onNodeWithText("Sign in to your phone system").assertExists()
    }

    @Test
    fun signInShowsGreetingAndSignOutReturnsToPrompt() {
        compose.signInThroughSheet()
        // Substring match, because the time-of-day word before ", Ada" varies.
        compose.waitForText(", Ada", substring = true)
        compose.onNodeWithText("+14155550100").assertExists()
        compose.openTab("More")
        compose.click("Sign out")
        compose.openTab("Dashboard")
        // After sign-out, the dashboard shows the sign-in prompt again.
        compose.onNodeWithText("Sign in to your phone system").assertExists()
    }
}
