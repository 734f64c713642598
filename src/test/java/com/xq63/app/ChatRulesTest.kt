/*
 * Checks the pure chat helpers without a device: how a send is planned around a stored summary,
 * how the recent window trims long history, how replies split into text, code and copy segments,
 * and how markdown turns into styled text. Each test feeds fixed input and compares the exact
 * output.
 */
package com.xq63.app

import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatRulesTest {
    /**
     * Builds n messages that alternate between user and assistant, each "m<i>" padded with dots to
     * len characters, so every size is exact.
     */
    private fun msgs(n: Int, len: Int = 5) = (0 until n).map { Msg(if (it % 2 == 0) "user" else "assistant", "m$it".padEnd(len, '.')) }

    @Test fun planSendStartsAfterAUsableSummaryAndKeepsTheWindow() {
        val all = msgs(40)
        // With 40 messages and a summary covering 10, the window is the newest 24, indexes 16 to
        // 39.
        val plan = planSend(all, ChatSummary("s", 10))
        assertEquals(24, plan.window.size)
        assertEquals(16, plan.start)
        assertEquals(all.last(), plan.window.last())
        // A summary covering every message is not used.
        val none = planSend(msgs(4), ChatSummary("s", 4))
        assertNull(none.summary)
        assertEquals(4, none.window.size)
    }

    @Test fun recentWindowKeepsTheNewestWholeAndCutsOlderLongOnes() {
        // Three messages of 10,000 characters each.
        val long = msgs(3, 10_000)
        val w = recentWindow(long, maxChars = 100_000)
        assertEquals(10_000, w.last().content.length)
        assertTrue(w.first().content.startsWith("…"))
        // The older message is cut to 7,500 characters, the leading ellipsis included.
        assertEquals(7_500, w.first().content.length)
        // Past maxChars older messages drop, but the newest always stays.
        assertEquals(1, recentWindow(long, maxChars = 5_000).size)
    }

    @Test fun splitSegmentsCutsFencesAndCopyBlocksWithoutStrayNewlines() {
        // A fence with no closing line still gives a code segment, and blank lines around text are
        // not kept.
        val s = splitSegments("Intro\n\n```python\nprint(1)\n```\n\nMiddle\n```copy\nTake this\n```\n```\nopen")
        assertEquals(
            listOf(
                Segment(Segment.Kind.TEXT, "Intro"), Segment(Segment.Kind.CODE, "print(1)", "python"),
                Segment(Segment.Kind.TEXT, "Middle"), Segment(Segment.Kind.COPY, "Take this", "copy"),
                Segment(Segment.Kind.CODE, "open"),
            ), s
        )
        assertEquals("Title\n\nx = 1", plainForCopy("# **Title**\n```\nx = 1\n```"))
    }

    @Test fun renderMarkdownStylesHeadingsBulletsBoldCodeAndTables() {
        val r = renderMarkdown("## Head\n- item **bold** `code`\n| a | b |\n|---|---|\n| k | v |")
        // The ** pair in the expected string is removed by replace, so the table header compares
        // as "a · b"; the row becomes "k: v" and the divider row vanishes.
        assertEquals("Head\n• item bold \u2066code\u2069\n**a · b**\nk: v".replace("**", ""), r.text)
        assertTrue(r.spanStyles.any { it.item.fontWeight == FontWeight.Bold && r.text.substring(it.start, it.end) == "Head" })
        assertTrue(r.spanStyles.any { it.item.fontWeight == FontWeight.Bold && r.text.substring(it.start, it.end) == "bold" })
        // An unbalanced ** is dropped; an unbalanced backtick stays.
        assertEquals("a b `c", renderMarkdown("a **b `c").text)
    }
}
