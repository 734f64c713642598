/*
 * Jetpack Compose root that shows a beta banner above one of four steps, picked by the shared step
 * state: language choice, invite, consent, then the main screen. Each step's callback writes its
 * result to prefs and the matching MutableState, then moves the step forward (or back from invite
 * to language). The step, language and theme states are passed in, so the caller holds them, and
 * any write to them recomposes this content.
 */
package com.xq63.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Holds no state of its own; the three MutableState parameters hold all values that change.
 */
class XQ63AppContent(
    private val xt: XqTheme,
    private val strings: Strings,
    private val prefs: Prefs,
    private val api: Api,
    private val context: Context,
    private val onLoggedOut: () -> Unit,
    private val stepState: MutableState<Step>,
    private val langState: MutableState<Lang>,
    private val themeState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The theme background is applied by the modifier and the Surface colour is transparent,
        // so the Surface paints nothing over it; contentColor sets the default text colour for the
        // whole tree.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .background(xt.background),
            color = Color.Transparent,
            contentColor = xt.text
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The banner sits outside the step switch, so it shows on every step.
                BetaBanner(strings)
                // weight(1f) gives the step area all the height the banner leaves.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Reading stepState.value here subscribes this scope, so a write in any
                    // callback below swaps the visible screen.
                    when (stepState.value) {
                        // The chosen language goes into the state for the next recomposition and
                        // into prefs.
                        Step.LANGUAGE -> LanguageScreen { chosen ->
                            langState.value = chosen
                            prefs.lang = chosen
                            stepState.value = Step.INVITE
                        }
                        Step.INVITE -> {
                            // Read from the state rather than prefs, so this screen recomposes
                            // when the language state changes.
                            val lang = langState.value
                            InviteScreen(
                                strings = strings,
                                lang = lang,
                                api = api,
                                onBack = {
                                    stepState.value = Step.LANGUAGE
                                },
                                onAccepted = { r, owner ->
                                    // A different owner must not see the previous owner's chats
                                    if (prefs.chatsOwner != owner) {
                                        // Local chats and the current chat and name are cleared
                                        // before chatsOwner is updated, and only when the owner
                                        // changes; accepting again as the same owner keeps them.
                                        ChatStore(context).deleteAll()
                                        ChatExtras(context).clearAll()
                                        prefs.currentChat = null
                                        prefs.name = null
                                        prefs.chatsOwner = owner
                                    }
                                    prefs.token = r.token
                                    prefs.consent = r.consent
                                    prefs.memberId = r.member
                                    stepState.value = Step.CONSENT
                                }
                            )
                        }
                        // consentAnswered is set before the step becomes MAIN.
                        Step.CONSENT -> ConsentScreen(
                            strings = strings,
                            api = api,
                            prefs = prefs,
                            onLoggedOut = onLoggedOut,
                            onDone = {
                                prefs.consentAnswered = true
                                stepState.value = Step.MAIN
                            }
                        )
                        // Theme and language changes from the main screen update the state and
                        // prefs together, so the UI and prefs keep the same value.
                        Step.MAIN -> {
                            val lang = langState.value
                            MainScreen(
                                strings = strings,
                                lang = lang,
                                api = api,
                                prefs = prefs,
                                onLoggedOut = onLoggedOut,
                                theme = themeState.value,
                                onThemeChange = {
                                    themeState.value = it
                                    prefs.theme = it
                                },
                                onLangChange = {
                                    langState.value = it
                                    prefs.lang = it
                                }
                            )
                        }
                    }
                }
            }
        }
    }

}
