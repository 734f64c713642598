package com.xq63.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

// Markdown pipe-table row and header separator patterns.
private val TABLE_ROW = Regex("""^\s*\|.*\|\s*$""")
/**
 * Each separator cell needs at least two hyphens, with optional alignment colons. Outer pipes are
 * optional.
 */
private val TABLE_SEP = Regex("""^\s*\|?\s*:?-{2,}:?\s*(\|\s*:?-{2,}:?\s*)*\|?\s*$""")

/**
 * Renders Markdown text as a styled [AnnotatedString], one paragraph per line.
 * Supports #-headings, `-`/`*`/`•` bullets, **bold**, `code`, fenced code blocks
 * and pipe tables.
 */
fun renderMarkdown(text: String): AnnotatedString {
    val b = AnnotatedString.Builder()
    // Tables are flattened before fences are handled, so pipe tables inside fenced blocks are
    // converted too.
    val lines = tablesToLines(text.replace("\r\n", "\n").split("\n"))
    var code = false
    for ((i, s) in lines.withIndex()) {
        // The fence line itself produces no output.
        if (s.trimStart().startsWith("```")) { code = !code; continue }
        if (code) {
            b.withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0x33000000))) { append(s) }
            // A newline is added after every line except the last, so the result has no trailing
            // newline.
            if (i < lines.size - 1) b.append("\n")
            continue
        }
        // Allows up to three leading spaces, then 1–6 hashes and whitespace. "#tag" is not a
        // heading.
        val heading = Regex("""^\s{0,3}#{1,6}\s+""").find(s)
        val body = if (heading != null) s.substring(heading.range.last + 1) else s
        val bullet = Regex("""^(\s*)[-*•]\s+""").find(body)
        val content = if (bullet != null) {
            // Keeps the bullet's indentation and normalises the marker to "•".
            bullet.groupValues[1] + "• " + body.substring(bullet.range.last + 1)
        } else body
        if (heading != null) {
            b.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendInline(b, content) }
        } else appendInline(b, content)
        if (i < lines.size - 1) b.append("\n")
    }
    return b.toAnnotatedString()
}

private fun appendInline(b: AnnotatedString.Builder, line: String) {
    // Unbalanced `**` markers are dropped and the line is appended as is.
    val parts = line.split("**")
    // Balanced markers give an odd part count. For example, "a **b** c" splits into 3 parts, and
    // odd indices are bold.
    if (parts.size % 2 == 0) { b.append(line.replace("**", "")); return }
    for ((j, seg) in parts.withIndex()) {
        if (j % 2 == 1) b.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendCode(b, seg) }
        else appendCode(b, seg)
    }
}

private fun appendCode(b: AnnotatedString.Builder, text: String) {
    // Unbalanced backticks render literally.
    val parts = text.split("`")
    if (parts.size % 2 == 0) { b.append(text); return }
    for ((j, seg) in parts.withIndex()) {
        // An empty `` pair renders nothing.
        if (j % 2 == 1 && seg.isNotEmpty()) {
            // LRI … PDI isolates the code span as left-to-right regardless of the
            // paragraph direction.
            b.withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0x33000000))) {
                append("\u2066$seg\u2069")
            }
        } else b.append(seg)
    }
}

/** Converts pipe tables to plain lines: a bold "·"-joined header, then 2-column rows
 *  as "key: value" and wider rows "·"-joined. */
fun tablesToLines(lines: List<String>): List<String> {
    val out = mutableListOf<String>()
    var i = 0
    while (i < lines.size) {
        // A pipe row starts a table only when the next line is a separator. Otherwise lines pass
        // through unchanged.
        if (!TABLE_ROW.matches(lines[i]) || i + 1 >= lines.size || !TABLE_SEP.matches(lines[i + 1])) {
            out.add(lines[i]); i++; continue
        }
        val header = cells(lines[i])
        i += 2
        // "**" is stripped from header cells so the wrapping markers stay balanced for
        // appendInline.
        out.add("**" + header.joinToString(" · ") { it.replace("**", "") } + "**")
        while (i < lines.size && TABLE_ROW.matches(lines[i])) {
            val c = cells(lines[i])
            // For example, "| Rent | 500 |" becomes "Rent: 500".
            out.add(if (c.size == 2) "${c[0]}: ${c[1]}" else c.joinToString(" · "))
            i++
        }
    }
    return out
}

/**
 * "| a | b |" becomes ["a", "b"]. Empty cells remain "".
 */
private fun cells(row: String) =
    row.trim().removePrefix("|").removeSuffix("|").split("|").map { it.trim() }

/** Plain-text version of the rendered Markdown (markers stripped, tables converted). */
fun plainMarkdown(text: String): String =
    renderMarkdown(text).text.replace("\u2066", "").replace("\u2069", "")
