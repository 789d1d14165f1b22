package com.evlerio.softphone

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): runs the app under Robolectric against the PBX stand-in, prints the
 * texts of the first screen and of the dashboard after signing in as Ada, and saves screenshots to
 * target/ when Robolectric draws natively (-Drobolectric.graphicsMode=NATIVE, linux x86_64).
 * Surefire's default run leaves it out, as its name doesn't end in Test.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0) val pbx = PbxRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("PBX stand-in at ${pbx.server.baseUrl}")
        show("first screen", "start-screen.png")
        compose.signInThroughSheet()
        compose.waitForText(", Ada", substring = true)
        show("dashboard, signed in as $ADA", "start-dashboard.png")
    }

    private fun show(title: String, png: String) {
        compose.waitForIdle()
        println("== $title ==")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val file = File("target", png)
            file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { println(it) }
        node.children.forEach { printTexts(it) }
    }
}
