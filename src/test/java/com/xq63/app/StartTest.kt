/*
 * Robolectric checks of the first launch: the screen shows the banner subtitle, each language's
 * native name and the language prompt, and the R ids map to the expected resource names.
 */
package com.xq63.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun firstStartShowsTheLanguageStepUnderTheBanner() {
        // It checks English strings, so the test needs the screen shown before any language choice
        // to be in English.
        compose.onNodeWithText(EN.brandSub).assertExists()
        // Because it loops over Lang.entries, each added language must also appear on this screen.
        for (lang in Lang.entries) compose.onNodeWithText(lang.nativeName).assertExists()
        compose.onNodeWithText(EN.chooseLang).assertExists()
    }

    @Test fun committedRIdsNameTheCompiledResources() {
        // getResourceName turns an id back into package:type/name, so an id that points at a
        // different resource fails the match.
        val res = compose.activity.resources
        assertEquals("com.xq63.app:drawable/xq_symbol", res.getResourceName(R.drawable.xq_symbol))
        assertEquals("com.xq63.app:mipmap/ic_launcher", res.getResourceName(R.mipmap.ic_launcher))
        assertEquals("com.xq63.app:mipmap/ic_launcher_round", res.getResourceName(R.mipmap.ic_launcher_round))
        assertEquals("com.xq63.app:style/Theme.XQ63", res.getResourceName(R.style.Theme_XQ63))
        assertEquals("com.xq63.app:xml/data_extraction_rules", res.getResourceName(R.xml.data_extraction_rules))
        assertEquals("com.xq63.app:xml/file_paths", res.getResourceName(R.xml.file_paths))
        assertEquals("com.xq63.app:xml/network_security_config", res.getResourceName(R.xml.network_security_config))
    }
}
