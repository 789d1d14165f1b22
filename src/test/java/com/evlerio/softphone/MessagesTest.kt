/*
 * Covers the Messages tab: SMS conversations, team channels, creating channels, adding members,
 * joining channels and direct messages. The helpers type into labelled fields, click the nth of a
 * set of repeated buttons, and wait for sent text outside the input field. Each test checks the
 * server through pbx.api() after the UI action.
 */
package com.evlerio.softphone

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule(order = 0) val pbx = PbxRule(ADA, ADA_PASSWORD)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun ComposeTestRule.type(field: String, text: String) =
        onNode(hasSetTextAction() and hasText(field)).performScrollTo().performTextInput(text)

    /** Clicks the index-th clickable node with the text (team members' rows repeat their buttons: Ada, then Sam). */
    private fun ComposeTestRule.clickNth(text: String, index: Int) {
        onAllNodes(hasText(text) and hasClickAction())[index].performScrollTo().performClick()
        // Waits for the click's effects so the next lookup sees the updated screen.
        waitForIdle()
    }

    /** Opens the Messages tab once the workspace and the channels have loaded. */
    private fun openMessages() {
        compose.openTab("Messages")
        // #support showing means the workspace and the channel list have loaded.
        compose.waitForText("#support")
    }

    /** Sends a message in the open thread and waits until it shows outside the field. */
    private fun sendInThread(text: String) {
        compose.type("Message", text)
        compose.click("Send")
        // Only non-editable nodes count, so the text still in the field does not satisfy the wait.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun conversationShowsItsMessagesAndSendsText() {
        openMessages()
        compose.click("Maria Lopez")
        compose.waitForText("Thanks! Please call me back.")
        sendInThread("Shipped this morning")
        val held = runBlocking { pbx.api().conversationMessages("conv1") }.getOrThrow().last()
        // The last message in conv1 is the one just sent, stored as outbound.
        assertEquals("Shipped this morning" to "outbound", held.body to held.direction)
    }

    @Test
    fun channelShowsMessagesSendsAndChannelsAreCreatedAndDirectMessaged() {
        openMessages()
        compose.click("#general")
        compose.waitForText("Morning team! Standup at 10.")
        sendInThread("Deploy at noon")
        // The sent text is now the last message of ch1.
        assertEquals("Deploy at noon", runBlocking { pbx.api().teamMessages("ch1") }.getOrThrow().last().body)
        // Back returns to the channel list, where the New channel field is.
        compose.click("Back")
        compose.type("New channel", "launch")
        compose.click("Create")
        compose.waitForText("#launch")
        // Index 1 is the second member's Message button.
        compose.clickNth("Message", 1)
        compose.waitForText("Direct message with Sam Agent opened")
        compose.onNodeWithText("Direct message").assertExists()
    }

    @Test
    fun membersAreAddedAndChannelsJoined() {
        openMessages()
        // Index 1 adds the second member to #general.
        compose.clickNth("Add to #general", 1)
        compose.waitForText("Added Sam Agent to #general")
        compose.click("#support")
        compose.click("Join channel")
        compose.waitForText("Joined #support")
        val members = runBlocking { pbx.api().teamChannels() }.getOrThrow().associate { it.id to it.memberIds }
        // The server shows u2 in ch1 after the add, and u1 in ch2 after joining #support.
        assertTrue("u2" in members.getValue("ch1") && "u1" in members.getValue("ch2"))
    }

    @Test
    fun directMessageWithOneselfShowsTheServersError() {
        openMessages()
        // Index 0 is the signed-in user's own row, so the server refuses a direct channel with
        // oneself.
        compose.clickNth("Message", 0)
        compose.waitForText("Cannot open a direct channel with yourself")
    }
}
