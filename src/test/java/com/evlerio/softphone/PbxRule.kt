package com.evlerio.softphone

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.evlerio.softphone.data.ApiClient
import com.evlerio.softphone.data.Session
import com.evlerio.softphone.voice.CallManager
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import pbxstandin.PbxStandIn

/**
 * Starts a freshly seeded PBX stand-in, points ApiClient at it and clears the CallManager
 * singleton left by an earlier test. With [signInAs] the session is signed in before the activity
 * starts. Give it order = 0 so it runs before the compose rule launches the activity.
 */
class PbxRule(private val signInAs: String? = null, private val password: String = "") : ExternalResource() {
    lateinit var server: PbxStandIn

    override fun before() {
        server = PbxStandIn.start()
        System.setProperty("evlerio.apiBaseUrl", server.baseUrl)
        CallManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val session = Session(ApplicationProvider.getApplicationContext())
        session.clear()
        if (signInAs != null) {
            val login = runBlocking { ApiClient(session).login(signInAs, password) }.getOrThrow()
            session.token = login.token
            session.identity = login.identity
            session.email = login.email
        }
    }

    override fun after() = server.stop()

    /** An ApiClient with the same session as the app, to check what the stand-in holds. */
    fun api() = ApiClient(Session(ApplicationProvider.getApplicationContext()))
}

const val ADA = "ada@evlerio.test"
const val ADA_PASSWORD = "ada-secret"

/** Opens an AppTab by its bar label, scrolling the tab row to it first. */
fun ComposeTestRule.openTab(label: String) {
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performScrollTo().performClick()
    waitForIdle()
}

/** Waits until some node shows the text. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the only node with the text, scrolling it into view first where it sits in a scrolling list. */
fun ComposeTestRule.click(text: String) {
    val node = onNode(hasText(text) and hasClickAction())
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/** Signs in as Ada through the login sheet, as a user does. */
fun ComposeTestRule.signInThroughSheet(password: String = ADA_PASSWORD) {
    click("Sign in")
    onNode(hasSetTextAction() and hasText("Email")).performTextInput(ADA)
    onNode(hasSetTextAction() and hasText("Password")).performTextInput(password)
    onAllNodes(hasText("Sign in") and hasClickAction()).onLast().performClick()
}
