/*
 * Runs the app in a 900 by 700 dp window, where tabs sit in a side rail labelled by full title. It
 * checks that Active Calls is empty, then dials 42 on the Keypad and places a call. The call must
 * reach CONNECTED and show in the dock. After hanging up, the state must return to IDLE and the
 * Hang up control must disappear.
 */
package com.evlerio.softphone

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.evlerio.softphone.voice.CallManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h700dp")
class TabletLayoutTest {
    @get:Rule(order = 0) val pbx = PbxRule(ADA, ADA_PASSWORD)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun sideRailShowsFullTitlesAndCallShowsInTheDock() {
        compose.waitForText(", Ada", substring = true)
        // The rail labels tabs by title, where the phone bar uses shortTitle.
        compose.click("Active Calls")
        compose.onNodeWithText("No call in progress").assertExists()
        compose.click("Keypad")
        "42".forEach { compose.click(it.toString()) }
        compose.click("Call")
        // Waits on CallManager's state itself, with a 10 second limit, because connecting happens
        // asynchronously after the click.
        compose.waitUntil(10_000) { compose.activity.calls.ui.value.state == CallManager.State.CONNECTED }
        compose.onNodeWithText("Connected · Connected").assertExists()
        compose.click("Hang up")
        compose.waitUntil(10_000) { compose.activity.calls.ui.value.state == CallManager.State.IDLE }
        // Once IDLE is reached, the dock no longer offers Hang up.
        compose.onNodeWithText("Hang up").assertDoesNotExist()
    }
}
