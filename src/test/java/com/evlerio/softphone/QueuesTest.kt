/*
 * Signs Ada in through PbxRule and waits for a text containing ", Ada", which shows the signed-in
 * screen has loaded. It then opens the Queues tab and expects each queue's name and its one-line
 * summary of strategy, ring time, agent count and no-answer action.
 */
package com.evlerio.softphone

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueuesTest {
    /**
     * Order 0 makes the server and the signed-in session exist before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val pbx = PbxRule(ADA, ADA_PASSWORD)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun queuesTabListsTheOrgsQueues() {
        compose.waitForText(", Ada", substring = true)
        compose.openTab("Queues")
        compose.onNodeWithText("Support").assertExists()
        compose.onNodeWithText("longest idle · ring 20s · 2 agents · no answer: voicemail").assertExists()
        compose.onNodeWithText("Sales").assertExists()
        compose.onNodeWithText("round robin · ring 15s · 1 agents · no answer: voicemail").assertExists()
    }
}
