/*
 * Covers the settings screen and main-screen options: the consent toggle, UI language, theme,
 * display name, delete-all, sign-out and feedback. Each test launches signed in through TestApp
 * and checks the result in Prefs, in ChatStore or ChatExtras, or in the stub server's recorded
 * state.
 */
package com.xq63.app

import androidx.compose.ui.graphics.luminance
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val prefs get() = Prefs(TestApp.context)

    /**
     * Opens settings from the menu, using labels in the given language.
     */
    private fun settings(s: Strings = EN) {
        compose.onNodeWithContentDescription(s.menu).performClick()
        compose.onNodeWithText(s.settings).performClick()
    }

    /**
     * Reads the consent the stub holds for the current member.
     */
    private fun consentAtStub() = TestApp.stubState().getJSONObject("consents").getBoolean(prefs.memberId!!)

    @Test fun optInTickAndUntickChangeTheConsentAtTheStub() {
        TestApp.launchSignedIn()
        // onNode needs a single match, so the consent opt-in must be the only toggle on the main
        // screen.
        val box = compose.onNode(isToggleable())
        box.performClick()
        // The toggle saves in the background, so the test polls prefs before checking the stub.
        compose.waitUntil(5000) { prefs.consent }
        assertTrue(consentAtStub())
        box.performClick()
        compose.waitUntil(5000) { !prefs.consent }
        assertTrue(!consentAtStub())
        // Opens the callout and then dismisses it.
        compose.onNodeWithText(EN.callout).performClick()
        compose.onNodeWithText(EN.understood).performClick()
    }

    @Test fun turkishThenArabicTurnTheWholeUiAndArabicIsRightToLeft() {
        TestApp.launchSignedIn()
        settings()
        compose.onNodeWithText(Lang.TR.nativeName).performClick()
        // Each Turkish label must show, and the English ones must be gone.
        for (t in listOf(TR.settings, TR.navHome, TR.navChat, TR.language, TR.back)) assertTrue(t, !compose.hasNoText(t))
        assertTrue(compose.hasNoText(EN.navHome) && compose.hasNoText(EN.language))
        compose.onNodeWithText(Lang.AR.nativeName).performClick()
        for (t in listOf(AR.settings, AR.navHome, AR.language, AR.brandSub)) assertTrue(t, !compose.hasNoText(t))
        val width = compose.onRoot().getBoundsInRoot().right
        // Arabic mirrors the layout, so Back sits on the right half.
        assertTrue(compose.onNodeWithText(AR.back).getBoundsInRoot().left > width / 2)
        assertEquals(Lang.AR, prefs.lang)
    }

    /**
     * Native graphics mode makes View.draw paint real pixels into the bitmap.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun arcticTurnsTheBackgroundLightAndStaysAfterARestart() {
        // The screen drawn into a bitmap: its bottom middle shows the backdrop.
        fun lightBackground(scenario: ActivityScenario<MainActivity>): Boolean {
            compose.waitForIdle()
            var light = false
            scenario.onActivity { a ->
                val v = a.window.decorView
                val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bitmap))
                // Reads a pixel at mid width, two pixels above the bottom edge; a luminance above
                // 0.5 counts as light.
                light = Color(bitmap.getPixel(v.width / 2, v.height - 2)).luminance() > 0.5f
            }
            return light
        }
        val first = TestApp.launchSignedIn()
        // Before any theme is chosen, the backdrop is dark.
        assertTrue(!lightBackground(first))
        settings()
        // The Arctic row may lie below the visible area, so it is scrolled to before the click.
        compose.onNodeWithText(Themes.ARCTIC.nameEn).performScrollTo().performClick()
        assertTrue(lightBackground(first))
        first.close()
        // A fresh launch reads the stored theme key.
        val again = TestApp.launchSignedIn()
        assertEquals(Themes.ARCTIC.key, prefs.theme)
        assertTrue(lightBackground(again))
    }

    @Test fun nameIsCleanedIntoTheHeader() {
        TestApp.launchSignedIn()
        settings()
        // The name field is found by its placeholder, and the typed text has spaces before,
        // between and after the words.
        compose.onAllNodes(hasSetTextAction()).filterToOne(hasText(EN.nameAnon)).performTextInput("  ali   veli ")
        // The name is stored trimmed, with each inner run of spaces cut to one.
        assertEquals("ali veli", prefs.name)
        compose.onNodeWithText("ali veli").assertExists()
        compose.onNodeWithText("A").assertExists()
    }

    @Test fun deleteAllLeavesNoChatDraftOrSummaryAndStaysInSettings() {
        val store = ChatStore(TestApp.context)
        val extras = ChatExtras(TestApp.context)
        val id = store.newId()
        store.save(id, listOf(Msg("user", "old chat")))
        // Drafts for the chat and for the unsaved new chat with a null id, plus a summary.
        extras.setDraft(id, "draft"); extras.setDraft(null, "new draft"); extras.setSummary(id, ChatSummary("s", 1))
        TestApp.launchSignedIn()
        settings()
        compose.onNodeWithText(EN.deleteAll).performScrollTo().performClick()
        compose.onNodeWithText(EN.deleteAllConfirm).assertExists()
        compose.onNodeWithText(EN.delete).performClick()
        compose.waitUntil(5000) { store.list().isEmpty() && extras.summary(id) == null }
        // Both drafts must read back empty, so their joined string is empty.
        assertEquals("", extras.draft(id) + extras.draft(null))
        // The name note still shows, so the screen stays on settings.
        compose.onNodeWithText(EN.nameNote).assertExists()
    }

    @Test fun signOutThenTheSameCodeBringsTheChatsBack() {
        val store = ChatStore(TestApp.context)
        TestApp.launchSignedIn()
        // Saved after launch, so it exists when logout runs.
        store.save(store.newId(), listOf(Msg("user", "kept chat")))
        settings()
        compose.onNodeWithText(EN.logout).performScrollTo().performClick()
        compose.onNodeWithText(EN.logoutConfirm).assertExists()
        // Logout shows both on the settings row and in the dialog; only the one in the dialog
        // confirms.
        compose.onNode(hasText(EN.logout) and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText(EN.inviteTitle).assertExists()
        compose.onNode(hasSetTextAction()).performTextInput(TestApp.CODE)
        compose.onNodeWithText(EN.inviteSubmit).performClick()
        // Redeeming the same code leads to the consent step.
        compose.waitForText(EN.continueBtn)
        compose.onNodeWithText(EN.continueBtn).performClick()
        compose.waitForText(EN.navChat)
        // The chat survives sign-out and shows again.
        assertEquals(listOf("kept chat"), store.list().map { it.title })
    }

    @Test fun feedbackReachesTheStubAndBlankSendsNothing() {
        TestApp.launchSignedIn()
        compose.onNodeWithContentDescription(EN.menu).performClick()
        compose.onNodeWithText(EN.feedbackTypeBtn).performClick()
        // Send stays disabled while the text is blank.
        compose.onNodeWithText(EN.feedbackSend).assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText(EN.feedbackPlaceholder)).performTextInput("More themes please")
        compose.onNodeWithText(EN.feedbackSend).performClick()
        compose.waitForText(EN.feedbackThanks)
        val all = TestApp.stubState().getJSONArray("feedback")
        // The newest feedback entry is the last one in the stub's list.
        assertEquals("More themes please", all.getJSONObject(all.length() - 1).getString("text"))
    }
}
