/*
 * Creates the app's single Prefs and Api at start-up and holds the step, language and theme in
 * mutable states that the composed content reads and writes. The starting step is the first unmet
 * need, checked in order: language, then token, then an answered consent, else the main screen.
 * Content is wrapped in the resolved theme and in a layout direction taken from the language. It
 * recomposes when any of these states change.
 */
package com.xq63.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/** The app's start: the step, language and theme come from the stored prefs. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)
        val api = Api(BuildConfig.SERVER_URL)
        val stepState = mutableStateOf(
            when {
                prefs.lang == null -> Step.LANGUAGE
                prefs.token == null -> Step.INVITE
                !prefs.consentAnswered -> Step.CONSENT
                else -> Step.MAIN
            }
        )
        // EN only fills the state before a language is chosen, which is exactly when the LANGUAGE
        // step is shown.
        val langState = mutableStateOf(prefs.lang ?: Lang.EN)
        val themeState = mutableStateOf(prefs.theme)
        // The token goes; consentAnswered stays, so signing in again skips nothing it should not.
        val onLoggedOut: () -> Unit = {
            prefs.token = null
            stepState.value = Step.INVITE
        }
        setContent {
            // Passing isSystemInDarkTheme() lets Themes.resolve follow the system setting.
            // Themes.resolve is re-run on every recomposition.
            val xt = Themes.resolve(themeState.value, isSystemInDarkTheme())
            val lang = langState.value
            MaterialTheme(colorScheme = xt.scheme) {
                CompositionLocalProvider(
                    LocalLayoutDirection provides if (lang.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr
                ) {
                    // XQ63AppContent(...) builds a value that the trailing () invokes inside this
                    // composition. It gets the state objects themselves, so it can change step,
                    // language and theme.
                    XQ63AppContent(xt, stringsFor(lang), prefs, api, this, onLoggedOut, stepState, langState, themeState)()
                }
            }
        }
    }
}
