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

    /** FileProvider caches its roots statically, and each test gets new app folders. */
    fun resetFileProvider() =
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** Stores what the onboarding steps store, then starts the app at the main screen. */
    fun launchSignedIn(lang: Lang = Lang.EN): ActivityScenario<MainActivity> {
        resetFileProvider()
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

/** Runs [action] with the clock held, frame by frame, until [text] shows: a notice goes after a while. */
fun ComposeTestRule.waitForNotice(text: String, action: () -> Unit) {
    mainClock.autoAdvance = false
    action()
    val end = System.currentTimeMillis() + 10_000
    while (hasNoText(text)) {
        check(System.currentTimeMillis() < end) { "no notice $text" }
        mainClock.advanceTimeByFrame()
        Thread.sleep(5)
    }
    mainClock.autoAdvance = true
}

fun SemanticsNodeInteractionsProvider.hasNoText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isEmpty()
