/*
 * Starts MainActivity under Robolectric with native graphics at a fixed size and density, prints
 * every text on the first screen and saves a screenshot of the window. createAndroidComposeRule
 * launches the activity before the test body, after the init block has run.
 */
package com.privavio.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start command (tools/start.sh): MainActivity under Robolectric, its first screen printed and saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    /**
     * Runs before the compose rule property is initialized, since it comes first in declaration
     * order.
     */
    init { AppHost.prepare() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        // Each node with Text semantics can carry several texts, so they are flattened in fetch
        // order.
        val texts = compose.onAllNodes(SemanticsMatcher("has text") { it.config.getOrNull(SemanticsProperties.Text) != null })
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== PrivaVio first screen ==")
        texts.forEach { println(it) }
        // captureWindow needs the NATIVE graphics mode set on this class.
        val png = compose.activity.captureWindow().savePng("start.png")
        println("== screenshot: ${png.absolutePath}")
    }
}
