/*
 * Exercises the chat drawer: listing, search, opening, renaming, pinning and deleting chats, and
 * the header with the user's name. Chats are made either through the UI, where each first message
 * becomes the title and the stub echoes it back, or written straight into ChatStore and ChatExtras
 * before launch. Helpers find a drawer row as a clickable node holding the title that is not a
 * text field, and the options button as the node whose parent holds that title. Order is checked
 * by comparing the top edges of rows on screen.
 */
package com.xq63.app

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val store get() = ChatStore(TestApp.context)
    private val titles = listOf("first chat", "second chat", "third chat")

    private fun input() = compose.onAllNodes(hasSetTextAction()).filterToOne(!hasText(EN.search))
    private fun search() = compose.onAllNodes(hasSetTextAction()).filterToOne(hasText(EN.search))
    /**
     * Text fields are excluded so that a title typed into the input or the search box does not
     * match.
     */
    private fun row(title: String) = compose.onNode(hasClickAction() and hasText(title) and !hasSetTextAction())
    private fun drawer() = compose.onNodeWithContentDescription(EN.menu).performClick()
    private fun options(title: String) = compose.onNode(hasContentDescription(EN.chatOptions) and hasParent(hasText(title))).performClick()

    private fun send(text: String) {
        input().performTextInput(text)
        compose.onNodeWithText(EN.send).performClick()
        // Waits for the stub's echo, which ends the send.
        compose.waitForText("You said: $text", substring = true)
    }

    /** Three chats made through the app, the third one open. */
    private fun makeChats() {
        TestApp.launchSignedIn()
        compose.onNodeWithText(EN.navChat).performClick()
        // The first chat uses the empty screen already open; each later one starts from New chat
        // in the drawer.
        titles.forEachIndexed { i, t ->
            if (i > 0) { drawer(); compose.onNodeWithText(EN.newChat).performClick() }
            send(t)
        }
    }

    @Test fun listsNewestFirstAfterNoChatsYetAndSearchKeepsMatches() {
        TestApp.launchSignedIn()
        drawer()
        compose.onNodeWithText(EN.emptyHistory).assertExists()
        compose.onNodeWithText(EN.newChat).performClick()
        titles.forEachIndexed { i, t ->
            if (i > 0) { drawer(); compose.onNodeWithText(EN.newChat).performClick() }
            send(t)
        }
        drawer()
        val tops = titles.map { row(it).getBoundsInRoot().top }
        // A smaller top is higher on screen, so the newest chat, the third, comes first.
        assertTrue(tops[2] < tops[1] && tops[1] < tops[0])
        // Matching ignores case: "SEC" finds "second chat".
        search().performTextInput("SEC")
        row("second chat").assertExists()
        // The other titles leave no clickable node behind.
        for (gone in listOf("first chat", "third chat")) assertTrue(compose.onAllNodes(hasClickAction() and hasText(gone)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun openingShowsMessagesAndDraftAndNewChatEmptiesTheScreen() {
        makeChats()
        // Typed in the third chat but not sent, so it must come back as that chat's draft.
        input().performTextInput("unsent words")
        drawer()
        row("first chat").performClick()
        compose.waitForText("You said: first chat", substring = true)
        assertTrue(compose.hasNoText("You said: third chat", substring = true))
        drawer()
        row("third chat").performClick()
        compose.waitForText("You said: third chat", substring = true)
        input().assertTextContains("unsent words")
        drawer()
        compose.onNodeWithText(EN.newChat).performClick()
        compose.onNodeWithText(EN.prompt).assertExists()
        // New chat leaves no current chat id stored in prefs.
        assertEquals(null, Prefs(TestApp.context).currentChat)
    }

    @Test fun renameAndEmptyRenameAndPinAndUnpin() {
        makeChats()
        drawer()
        options("second chat")
        compose.onNodeWithText(EN.rename).performClick()
        // The rename field opens holding the current title.
        compose.onAllNodes(hasSetTextAction()).filterToOne(hasText("second chat")).performTextReplacement("Renamed")
        compose.onNodeWithText(EN.save).performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasClickAction() and hasText("Renamed")).fetchSemanticsNodes().isNotEmpty() }
        // A title the user gives is flagged custom.
        assertTrue(store.list().single { it.title == "Renamed" }.custom)
        options("Renamed")
        compose.onNodeWithText(EN.rename).performClick()
        compose.onAllNodes(hasSetTextAction()).filterToOne(hasText("Renamed")).performTextClearance()
        compose.onNodeWithText(EN.save).performClick()
        // Clearing the name and saving brings back the title taken from the first message.
        compose.waitUntil(5000) { compose.onAllNodes(hasClickAction() and hasText("second chat")).fetchSemanticsNodes().isNotEmpty() }

        options("first chat")
        compose.onNodeWithText(EN.pin).performClick()
        compose.waitForText(EN.pinned)
        // Pinned chats sit above the rest under a Pinned header, so the oldest chat now sits above
        // the newest.
        assertTrue(row("first chat").getBoundsInRoot().top < row("third chat").getBoundsInRoot().top)
        options("first chat")
        compose.onNodeWithText(EN.unpin).performClick()
        compose.waitUntil(5000) { compose.hasNoText(EN.pinned) }
        // Once unpinned it returns to its place by age, below the second chat.
        assertTrue(row("first chat").getBoundsInRoot().top > row("second chat").getBoundsInRoot().top)
    }

    @Test fun deletingTheOpenChatRemovesItsFileAndImagesAndOpensANewOne() {
        // An 8 by 8 JPEG written with the JVM's ImageIO, then named as the chat's generated image.
        val image = File(store.imagesDir, "00000000-0000-0000-0000-000000000001.jpg")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", image)
        val id = store.newId()
        // The answer refers to the image by its file name.
        store.save(id, listOf(Msg("user", "doomed chat"), Msg("assistant", "pic", genImages = listOf(image.name))))
        ChatExtras(TestApp.context).setDraft(id, "a draft")
        Prefs(TestApp.context).currentChat = id
        TestApp.launchSignedIn()
        compose.waitForText("doomed chat")
        drawer()
        options("doomed chat")
        // The first Delete is in the options menu; the second confirms in the dialog.
        compose.onNodeWithText(EN.delete).performClick()
        compose.onNodeWithText(EN.deleteChatTitle).assertExists()
        compose.onNodeWithText(EN.delete).performClick()
        compose.waitForText(EN.prompt)
        assertTrue(store.list().isEmpty())
        assertFalse(image.exists())
        assertFalse(File(TestApp.context.filesDir, "chats/$id.json").exists())
        // The draft reads back as empty once the chat is gone.
        assertEquals("", ChatExtras(TestApp.context).draft(id))
    }

    @Test fun aChatDeletedWhileItsAnswerRunsStaysDeleted() {
        TestApp.launchSignedIn()
        compose.onNodeWithText(EN.navChat).performClick()
        input().performTextInput("[slow] doomed")
        compose.onNodeWithText(EN.send).performClick()
        compose.waitForText("Received", substring = true)
        drawer()
        options("[slow] doomed")
        compose.onNodeWithText(EN.delete).performClick()
        // The same two-step delete as above, here while the slow answer is still streaming.
        compose.onNodeWithText(EN.delete).performClick()
        // Sending waits until that answer has ended, then empties the input.
        input().performTextInput("after")
        // Send is clicked again on each poll until the input shows its placeholder, which means
        // the message was taken.
        compose.waitUntil(10_000) { compose.onNodeWithText(EN.send).performClick(); !compose.hasNoText(EN.inputPlaceholder) }
        compose.waitForText("You said: after", substring = true)
        // Only the new chat is listed, so the answer that ended after the delete did not write the
        // deleted chat back.
        assertEquals(listOf("after"), store.list().map { it.title })
    }

    @Test fun headerShowsInitialNameAndMemberAndARestartReopensTheChat() {
        Prefs(TestApp.context).name = "zeynep"
        makeChats()
        drawer()
        // The header shows the name's first letter in upper case.
        compose.onNodeWithText("Z").assertExists()
        compose.onNodeWithText("zeynep").assertExists()
        compose.onNodeWithText(Prefs(TestApp.context).memberId!!).assertExists()
        row("second chat").performClick()
        compose.waitForText("You said: second chat", substring = true)
        // A fresh launch opens the chat that was open last.
        TestApp.launchSignedIn()
        compose.waitForText("You said: second chat", substring = true)
    }
}
