package com.xq63.app

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** Test helpers: the stub backend (started by stubs/with-stub.sh) and a signed-in start. */
object TestApp {
    const val CODE = "XQ-ALPHA-2026"
    val context: android.content.Context get() = ApplicationProvider.getApplicationContext()

    fun stubState(): JSONObject = JSONObject(URL(BuildConfig.SERVER_URL + "/_stub/state").readText())

    /** Stores what the onboarding steps store, then starts the app at the main screen. */
    fun launchSignedIn(lang: Lang = Lang.EN): ActivityScenario<MainActivity> {
        val prefs = Prefs(context)
        val r = runBlocking { Api(BuildConfig.SERVER_URL).redeem(CODE, lang) } as ApiResult.Ok
        prefs.lang = lang
        prefs.token = r.value.token
        prefs.memberId = r.value.member
        prefs.chatsOwner = r.value.member
        prefs.consentAnswered = true
        return ActivityScenario.launch(MainActivity::class.java)
    }
}

/** Waits (the backend answers on other threads) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun SemanticsNodeInteractionsProvider.hasNoText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isEmpty()
