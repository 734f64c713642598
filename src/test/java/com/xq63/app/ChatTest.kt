/*
 * Drives the chat screen end to end under Robolectric against the stub server that TestApp
 * provides, which answers "Received N messages. You said: ..." and records ratings, the last chat
 * request and other state. Helpers sign in, open Chat, type into the message field and wait for
 * the Send button to come back, which marks an answer as finished. Tests then read the saved chat
 * through ChatStore and the stub's state as JSON. A "[slow]" or "[drop]" prefix on a message lets
 * a test act while an answer streams or after its stream is cut.
 */
package com.xq63.app

import android.content.ClipboardManager
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertTextContains
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use builds a fresh ChatStore over the app context.
     */
    private val store get() = ChatStore(TestApp.context)

    /**
     * The screen has two text fields, and the message input is the one not showing the search
     * label.
     */
    private fun input() = compose.onAllNodes(hasSetTextAction()).filterToOne(!hasText(EN.search))

    private fun start() {
        TestApp.launchSignedIn()
        compose.onNodeWithText(EN.navChat).performClick()
    }

    private fun send(text: String, wait: Boolean = true) {
        input().performTextInput(text)
        compose.onNodeWithText(EN.send).performClick()
        // While an answer runs, Stop takes the place of Send, so seeing Send again means the
        // answer ended; wait = false lets a test act mid-answer.
        if (wait) compose.waitForText(EN.send)
    }

    /**
     * Assumes exactly one chat exists, since single() throws otherwise.
     */
    private fun saved(): List<Msg> = store.load(store.list().single().id)

    @Test fun twoMessagesEachGetAnAnswerSavedAndListedAndRated() {
        start()
        // An empty chat greets, and a suggestion goes into the input.
        compose.onNodeWithText(EN.prompt).assertExists()
        compose.onNodeWithText(EN.suggestions[0]).performClick()
        input().assertTextContains(EN.suggestions[0])
        compose.onNodeWithText(EN.send).performClick()
        compose.waitForText(EN.send)
        compose.waitForText("You said: ${EN.suggestions[0]}", substring = true)
        send("second question")
        // Three messages reach the stub: the first question, its answer and the second question.
        compose.waitForText("Received 3 messages. You said: second question", substring = true)
        assertEquals(listOf("user", "assistant", "user", "assistant"), saved().map { it.role })
        // The chat takes its title from its first message.
        assertEquals(EN.suggestions[0], store.list().single().title)
        val rated = TestApp.stubState().getJSONArray("ratings").length()
        compose.onAllNodesWithText(EN.like).onFirst().performClick()
        // The rating is sent in the background, so the test polls the stub until its list grows by
        // one.
        compose.waitUntil(5000) { TestApp.stubState().getJSONArray("ratings").length() == rated + 1 }
        assertEquals(1, TestApp.stubState().getJSONArray("ratings").getJSONObject(rated).getInt("rating"))
    }

    @Test fun fencedCodeShowsAsABlockAndCopies() {
        start()
        send("run this\n```kotlin\nprintln(42)\n```")
        compose.waitForText("println(42)")
        compose.waitForNotice(EN.copied) { compose.onNodeWithText(EN.copy).performClick() }
        val clip = TestApp.context.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Only the code inside the fence is copied, with no fence lines or language tag.
        assertEquals("println(42)", clip.getItemAt(0).text.toString())
    }

    @Test fun stoppedAnswerKeepsItsPartialText() {
        start()
        send("[slow] one two three four five six seven eight nine ten", wait = false)
        compose.waitForText("Received", substring = true)
        compose.onNodeWithText(EN.stop).performClick()
        compose.waitForText(EN.send)
        val answer = saved().last()
        assertEquals("assistant", answer.role)
        assertTrue(answer.content.startsWith("Received"))
        // Stopping early keeps what has streamed so far, so the last word of the echo never
        // arrives.
        assertFalse(answer.content.contains("ten"))
    }

    @Test fun aRunningAnswerShowsOnlyInItsOwnChat() {
        start()
        send("[slow] stay here", wait = false)
        compose.waitForText("Received", substring = true)
        compose.onNodeWithContentDescription(EN.menu).performClick()
        compose.onNodeWithText(EN.newChat).performClick()
        compose.onNodeWithText(EN.prompt).assertExists()
        // The new chat shows neither Stop nor any part of the other chat's answer.
        assertTrue(compose.hasNoText(EN.stop) && compose.hasNoText("Received", substring = true))
        compose.onNodeWithContentDescription(EN.menu).performClick()
        // The drawer row is titled by the first message with its prefix, while the echo leaves the
        // prefix out.
        compose.onNodeWithText("[slow] stay here").performClick()
        compose.waitForText("You said: stay here", substring = true)
    }

    @Test fun aRotationKeepsTheRunningAnswer() {
        start()
        send("[slow] turn around", wait = false)
        compose.waitForText("Received", substring = true)
        // Turns the device to landscape, which recreates the activity mid-answer.
        RuntimeEnvironment.setQualifiers("+land")
        compose.waitForText("You said: turn around", substring = true)
        compose.waitUntil(5000) { saved().size == 2 }
    }

    @Test fun droppedStreamEndsInTheResumedAnswerWithTheCutNote() {
        start()
        send("[drop] please go on after the break")
        // Recovery after the cut takes longer, hence the 15-second wait.
        compose.waitForText(EN.streamRecovered, substring = true, timeout = 15_000)
        val answer = saved().last().content
        assertTrue(answer.startsWith("Received 1 messages. You said: please go on after the break"))
        assertTrue(answer.endsWith(EN.streamRecovered))
    }

    @Test fun longChatSendsTheStoredSummaryAndStoresTheNewOne() {
        val id = store.newId()
        // Eight stored messages, with the odd-numbered ones from the user.
        store.save(id, (1..8).map { Msg(if (it % 2 == 1) "user" else "assistant", "message $it") })
        Prefs(TestApp.context).currentChat = id
        TestApp.launchSignedIn()
        compose.waitForText("message 8")
        send("ninth")
        val summary = ChatExtras(TestApp.context).summary(id)!!
        // After "ninth" and its answer the chat holds 10 messages, and the stored summary covers
        // the first 7.
        assertEquals(7, summary.count)
        send("eleventh")
        val sent = TestApp.stubState().getJSONObject("last_chat")
        assertEquals(summary.text, sent.getString("summary"))
        // "eleventh" makes 11 messages; with the summary covering 7, only the newest 4 are sent.
        assertEquals(4, sent.getJSONArray("messages").length())
    }

    @Test fun editingAMessageThatTheSummaryCoversDropsTheSummary() {
        val id = store.newId()
        store.save(id, (1..4).map { Msg(if (it % 2 == 1) "user" else "assistant", "message $it") })
        ChatExtras(TestApp.context).setSummary(id, ChatSummary("stale", 3))
        Prefs(TestApp.context).currentChat = id
        TestApp.launchSignedIn()
        compose.waitForText("message 4")
        // Edit buttons sit on user messages, so index 1 is "message 3", which the summary covers.
        compose.onAllNodesWithText(EN.edit)[1].performClick()
        assertNull(ChatExtras(TestApp.context).summary(id))
        assertEquals("message 3", ChatExtras(TestApp.context).draft(id))
        // The typed text is appended to the draft, so "message 3 again" is sent.
        send(" again")
        send("and more")
        val sent = TestApp.stubState().getJSONObject("last_chat")
        assertFalse(sent.has("summary"))
        // Five fits messages 1 and 2, "message 3 again", its answer and "and more".
        assertEquals(5, sent.getJSONArray("messages").length())
    }

    @Test fun regenerateSendsTheExchangeAgainAndEditTakesTheMessageBack() {
        start()
        send("alpha")
        compose.onNodeWithText(EN.regenerate).performClick()
        compose.waitForText(EN.send)
        // Regenerate resends only the single user message, and the chat keeps two messages, its
        // answer replaced.
        assertEquals(1, TestApp.stubState().getJSONObject("last_chat").getJSONArray("messages").length())
        assertEquals(2, saved().size)
        compose.onNodeWithText(EN.edit).performClick()
        input().assertTextContains("alpha")
        compose.waitForText(EN.prompt)
        // Editing the only user message empties the chat, so it leaves the list.
        assertTrue(store.list().isEmpty())
    }

    @Test fun anAnswerStillRunningElsewhereShowsBusyInTheChat() {
        start()
        val token = Prefs(TestApp.context).token!!
        val body = JSONObject("""{"messages": [{"role": "user", "content": "[slow] a b c d e f"}], "stream": true, "rid": "x"}""")
        // A second request with the same token, posted straight to the API on another thread,
        // keeps a slow answer running on the server.
        val other = Thread { Api(BuildConfig.SERVER_URL).quickPost("/v1/chat", body, token) }
        other.start()
        // Gives that request time to start before the app sends its own.
        Thread.sleep(300)
        send("hello")
        compose.onNodeWithText(EN.errBusy).assertExists()
        // The refused send keeps the user message and saves no answer.
        assertEquals(listOf("user"), saved().map { it.role })
        other.join()
    }

    @Test fun refusedTokenLogsOut() {
        start()
        // The stub refuses this token, so the next request sends the user back to the invite
        // screen.
        Prefs(TestApp.context).token = "revoked"
        send("hello", wait = false)
        compose.waitForText(EN.inviteTitle)
    }
}
