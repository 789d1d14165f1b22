/*
 * Drives the Admin section of MainActivity against the PbxRule server. It covers the seeded org
 * listing, searching, buying and routing numbers, creating and editing IVR flows, and area-code
 * validation. PbxRule has the lower rule order, so JUnit applies it outside the compose rule and
 * its setup runs before the activity launches. The @Before step opens Admin and waits for the
 * admin's own row. Because labels repeat across the screen, the helpers narrow nodes by text plus
 * a semantic action, and the tests read flows back through pbx.api() to check what the UI saved.
 */
package com.evlerio.softphone

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule(order = 0) val pbx = PbxRule(ADA, ADA_PASSWORD)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * hasText matches a text field's label as well as its content, so the field stays findable by
     * its label after typing; it is scrolled into view before input.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()
    /**
     * Counts exact-text matches without asserting, so it returns 0 when nothing matches and can be
     * used inside waitUntil conditions.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    /**
     * Blocks on the admin API; getOrThrow turns an error Result into a test failure.
     */
    private fun flows() = runBlocking { pbx.api().mobileAdmin() }.getOrThrow().flows
    /**
     * Requiring a click action skips plain text with the same words, and onFirst takes the first
     * match in tree order.
     */
    private fun clickFirst(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performScrollTo().performClick()

    /** Clicks the chip in the first AdminPicker that has it, scrolling the picker's sideways row into view first. */
    private fun pick(chip: String) {
        val option = hasText(chip) and hasClickAction()
        compose.onAllNodes(hasScrollAction() and hasAnyChild(option)).onFirst().performScrollTo()
        compose.onAllNodes(option).onFirst().performClick()
    }

    @Before
    fun openAdmin() {
        compose.openTab("More")
        compose.click("Admin")
        // The admin's own user row appearing shows the admin data has loaded before any test
        // touches the forms.
        compose.waitForText("Ada Admin · admin")
    }

    @Test
    fun adminListsOrgThenBuysAndRoutesNumbers() {
        // Seeded org: a user row, a number routed to an IVR, a queue with its agent count, and the
        // IVR itself.
        listOf("Sam Agent · agent", "+12125550150 · ivr: Main menu", "Support · 2 agents", "Main menu").forEach { compose.onNodeWithText(it).assertExists() }
        field("Area code").performTextInput("415")
        compose.click("Search")
        compose.waitForText("+14155550131")
        // The first Buy belongs to the first search result, +14155550131.
        clickFirst("Buy")
        compose.waitForText("+14155550131 · unrouted")
        // The bought number no longer appears as a plain result (0), because its row now reads "·
        // unrouted", while the next result, +14155550132, is still listed once.
        assertEquals(listOf(0, 1), listOf(shown("+14155550131"), shown("+14155550132")))
        // The first picker offering "Queue Sales" is on the +14155550100 row, so that number's
        // route changes to the Sales queue.
        pick("Queue Sales")
        compose.waitForText("+14155550100 · queue: Sales")
    }

    @Test
    fun createdIvrKeepsItsOptionsAndEditLoadsAnotherIvrToSave() {
        field("Flow name").performTextInput("After hours")
        field("Prompt").performTextInput("We are closed")
        pick("Sam Agent")
        pick("Sales")
        compose.click("Create IVR")
        // Two Edit buttons mean the new flow is listed beside the seeded one.
        compose.waitUntil(10_000) { shown("Edit") == 2 }
        // The first Edit belongs to the seeded Main menu, so the replaced prompt is saved to that
        // flow, not the new one.
        clickFirst("Edit")
        field("Prompt").performTextReplacement("Press 1 for Ada.")
        compose.click("Save IVR")
        compose.waitUntil(10_000) { flows().any { it.prompt == "Press 1 for Ada." } }
        // Destructuring takes the first two flows in server order: seeded menu, then the created
        // flow.
        val (menu, created) = flows()
        // Editing kept the menu's name and option ids and changed only its prompt.
        assertEquals(listOf("Main menu", "u1", "q1"), listOf(menu.name, menu.option1UserId, menu.option2QueueId))
        // The created flow keeps the prompt it was created with, and its picker choices are stored
        // as ids u2 and q2.
        assertEquals(listOf("After hours", "We are closed", "u2", "q2"), listOf(created.name, created.prompt, created.option1UserId, created.option2QueueId))
    }

    @Test
    fun searchNeedsThreeDigitsAndBuyingASoldNumberShowsTheError() {
        field("Area code").performTextInput("4-1")
        // "4-1" is three characters but has only two digits, so Search stays disabled.
        compose.onNode(hasText("Search") and hasClickAction()).assertIsNotEnabled()
        field("Area code").performTextInput("5x9")
        // The input is appended to the earlier entry. Search becomes enabled only once a third
        // digit arrives, so non-digits do not count toward the three.
        compose.onNode(hasText("Search") and hasClickAction()).assertIsEnabled()
        compose.click("Search")
        compose.waitForText("+14155550131")
        // Buying the same number through the API first makes the UI's later Buy hit an
        // already-sold number.
        runBlocking { pbx.api().purchaseNumber("+14155550131", null) }.getOrThrow()
        clickFirst("Buy")
        compose.waitForText("Number already purchased: +14155550131")
        // After the error, the stale result stays in the list.
        compose.onNodeWithText("+14155550131").assertExists()
    }
}
