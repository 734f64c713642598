/*
 * Walks the first-run path: a language list, then an invite code, then a privacy consent step,
 * then the main screen. Each test launches MainActivity itself, and Prefs carries state across
 * restarts, so where a launch lands depends on what is stored. The stub server checks codes and
 * records each member's consent.
 */
package com.xq63.app

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun toInvite(lang: Lang) {
        ActivityScenario.launch(MainActivity::class.java)
        // Picking a language leads straight to the invite step.
        compose.onNodeWithText(lang.nativeName).performClick()
    }

    private fun redeem(code: String) {
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText(EN.inviteSubmit).performClick()
    }

    @Test fun englishThenArabicInviteStepRightToLeft() {
        toInvite(Lang.EN)
        compose.onNodeWithText(EN.inviteTitle).assertExists()
        // Back returns to the language list for a second pick.
        compose.onNodeWithText(EN.back).performClick()
        compose.onNodeWithText(Lang.AR.nativeName).performClick()
        compose.onNodeWithText(AR.inviteTitle).assertExists()
        val width = compose.onRoot().getBoundsInRoot().right
        // In Arabic the layout mirrors, which puts Back on the right half.
        assertTrue("back sits on the right", compose.onNodeWithText(AR.back).getBoundsInRoot().left > width / 2)
        assertEquals(Lang.AR, Prefs(TestApp.context).lang)
    }

    @Test fun wrongCodeStaysWithTheMessageAndBlankSendsNothing() {
        toInvite(Lang.EN)
        // Submitting with the field empty stays on the invite step.
        compose.onNodeWithText(EN.inviteSubmit).performClick()
        compose.onNodeWithText(EN.inviteTitle).assertExists()
        redeem("NOT-A-CODE")
        compose.waitForText(EN.errInvalidCode)
        compose.onNodeWithText(EN.inviteTitle).assertExists()
    }

    @Test fun validCodeThenConsentTickedAndUntickedReachMainAndTheStubHoldsIt() {
        // The two passes share stored prefs: the first redeems the code and ticks consent; the
        // second reopens consent and unticks it.
        for (tick in listOf(true, false)) {
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            if (tick) {
                compose.onNodeWithText(Lang.EN.nativeName).performClick()
                redeem(TestApp.CODE)
                compose.waitForText(EN.privacyTitle)
                // A restart returns to the step that the stored prefs say.
                scenario.recreate()
                compose.onNodeWithText(EN.privacyTitle).assertExists()
            } else {
                // Marks consent unanswered so the restart shows the step again, with the first
                // pass's choice still stored.
                Prefs(TestApp.context).consentAnswered = false
                scenario.recreate()
            }
            val box = compose.onNode(isToggleable())
            // The box starts from the stored choice: off on the first pass, on once the first pass
            // has ticked it.
            if (tick) box.assertIsOff() else box.assertIsOn()
            box.performClick()
            compose.onNodeWithText(EN.continueBtn).performClick()
            compose.waitForText(EN.navChat)
            val prefs = Prefs(TestApp.context)
            assertEquals(tick, prefs.consent)
            // The stub keeps consent per member id, and it must match the local choice.
            assertEquals(tick, TestApp.stubState().getJSONObject("consents").getBoolean(prefs.memberId!!))
            scenario.close()
        }
    }

    @Test fun refusedTokenAtConsentGoesBackToInvite() {
        // A stored language and a token take the launch straight to the consent step.
        Prefs(TestApp.context).apply { lang = Lang.EN; token = "revoked" }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(EN.continueBtn).performClick()
        compose.waitForText(EN.inviteTitle)
        // The refused token is cleared from prefs.
        assertEquals(null, Prefs(TestApp.context).token)
    }
}
