/*
 * Holds one palette's colors with its Arabic and English names, and derives a Material 3
 * ColorScheme and two gradient brushes from them. The light flag picks the light or dark scheme
 * builder, and both builders map the fields to the same roles. The derived values are getters, so
 * they are rebuilt on every read.
 */
package com.xq63.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Being a data class, two themes are equal only when every field matches, not just the key.
 */
data class XqTheme(
    val key: String,
    val nameAr: String,
    val nameEn: String,
    val bg: Color,
    val glow: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val primary: Color,
    val accent: Color,
    val text: Color,
    val muted: Color,
    val light: Boolean = false
) {
    /**
     * Any Lang other than AR gets the English name.
     */
    fun name(lang: Lang) = if (lang == Lang.AR) nameAr else nameEn
    /**
     * onPrimary is white in both modes, and muted serves as both onSurfaceVariant and outline;
     * roles not passed here keep the library defaults.
     */
    val scheme: ColorScheme
        get() = if (light) {
            lightColorScheme(
                primary = primary, onPrimary = Color.White, secondary = accent,
                background = bg, onBackground = text,
                surface = surface, onSurface = text,
                surfaceVariant = surfaceVariant, onSurfaceVariant = muted, outline = muted
            )
        } else {
            darkColorScheme(
                primary = primary, onPrimary = Color.White, secondary = accent,
                background = bg, onBackground = text,
                surface = surface, onSurface = text,
                surfaceVariant = surfaceVariant, onSurfaceVariant = muted, outline = muted
            )
        }

    /** Vertical backdrop: glow at the top fading into bg. */
    val background: Brush get() = Brush.verticalGradient(
        0f to glow, 0.45f to bg, 1f to bg
    )

    /** Primary-to-accent gradient. */
    val gradient: Brush get() = Brush.linearGradient(listOf(primary, accent))
}
