/*
 * Prints every semantics text on the first screen under a line naming the backend URL; it asserts
 * nothing and only reports what it finds.
 */
package com.xq63.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start command of the README: launches MainActivity under Robolectric and prints what its first screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitForIdle()
        // A node may hold several text entries; flatMap prints each one on its own line.
        val texts = compose.onAllNodes(SemanticsMatcher("has text") { SemanticsProperties.Text in it.config })
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("XQ63 (backend ${BuildConfig.SERVER_URL}) shows:")
        texts.forEach { println("  $it") }
    }
}
