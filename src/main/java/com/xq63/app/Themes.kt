/*
 * Defines the app's six fixed palettes as XqTheme values and turns a stored theme key plus the
 * system dark-mode flag into one of them. ALL is the lookup table that resolve searches by key.
 * Callers keep only a key string, and resolve maps it to a palette whose scheme and brushes style
 * the UI. logoXq builds the logo brush apart from any palette and depends only on whether the
 * current theme is light.
 */
package com.xq63.app

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Six themes plus a follow-system mode, each with a matching background. */
object Themes {
    /**
     * Stored key that makes resolve follow the system dark flag instead of naming a fixed palette.
     */
    const val SYSTEM = "system"

    val DEEP_SPACE = XqTheme("deep_space", "الفضاء العميق", "Deep Space",
        bg = Color(0xFF0A0E14), glow = Color(0xFF0B2A4A), surface = Color(0xFF121A26),
        surfaceVariant = Color(0xFF1A2534), primary = Color(0xFF0099FF), accent = Color(0xFF2F6BFF),
        text = Color(0xFFE8E9EC), muted = Color(0xFF8E9AAE))

    /**
     * The only palette with light = true, so it is what both SYSTEM in light mode and the "light"
     * key resolve to.
     */
    val ARCTIC = XqTheme("arctic", "القطب", "Arctic",
        bg = Color(0xFFEEF6FF), glow = Color(0xFFCFE6FF), surface = Color(0xFFFFFFFF),
        surfaceVariant = Color(0xFFDCEBFB), primary = Color(0xFF2F7BF5), accent = Color(0xFF5AA9FF),
        text = Color(0xFF13233D), muted = Color(0xFF5C6F8F), light = true)

    val MIDNIGHT_GLASS = XqTheme("midnight_glass", "زجاج الليل", "Midnight Glass",
        bg = Color(0xFF050816), glow = Color(0xFF1C1366), surface = Color(0xFF111735),
        surfaceVariant = Color(0xFF1C2350), primary = Color(0xFF4C6BFF), accent = Color(0xFF9A78FF),
        text = Color(0xFFECEFFF), muted = Color(0xFF8E95C4))

    val SOLAR = XqTheme("solar", "الشمس", "Solar",
        bg = Color(0xFF110A04), glow = Color(0xFF4A2508), surface = Color(0xFF1E140A),
        surfaceVariant = Color(0xFF2C1D0E), primary = Color(0xFFF59A0B), accent = Color(0xFFFFC25C),
        text = Color(0xFFFFF3E3), muted = Color(0xFFBFA488))

    val FOREST = XqTheme("forest", "الغابة", "Forest",
        bg = Color(0xFF06130E), glow = Color(0xFF0F3A28), surface = Color(0xFF0E2018),
        surfaceVariant = Color(0xFF173226), primary = Color(0xFF1FB877), accent = Color(0xFF6EE0AE),
        text = Color(0xFFE6FFF3), muted = Color(0xFF8DB5A3))

    val CYBER_PINK = XqTheme("cyber_pink", "الوردي", "Cyber Pink",
        bg = Color(0xFF11051A), glow = Color(0xFF4A0D4F), surface = Color(0xFF1C0B28),
        surfaceVariant = Color(0xFF2B1340), primary = Color(0xFFF0369A), accent = Color(0xFFA86BFF),
        text = Color(0xFFFFE9F6), muted = Color(0xFFC39AB8))

    /**
     * resolve finds palettes by key only through this list, so a palette left out of it can never
     * be selected by key.
     */
    val ALL = listOf(DEEP_SPACE, ARCTIC, MIDNIGHT_GLASS, SOLAR, FOREST, CYBER_PINK)

    // Brand blue used in the logo gradient.
    val LOGO_BLUE = Color(0xFF0099FF)

    /**
     * Worked cases: "system" with systemDark = false gives ARCTIC; "forest" gives FOREST; "light"
     * gives ARCTIC even though no palette has that key; null or any unknown key falls back to
     * DEEP_SPACE.
     */
    fun resolve(key: String?, systemDark: Boolean): XqTheme = when (key) {
        SYSTEM -> if (systemDark) DEEP_SPACE else ARCTIC
        "light" -> ARCTIC
        else -> ALL.firstOrNull { it.key == key } ?: DEEP_SPACE
    }

    /** The "XQ" logo gradient: near-white to blue, dark navy to blue in light themes. */
    fun logoXq(light: Boolean): Brush = Brush.linearGradient(
        if (light) listOf(Color(0xFF0B3A73), LOGO_BLUE)
        else listOf(Color(0xFFE8E9EC), LOGO_BLUE)
    )
}
