package com.xq63.app

import android.util.Xml
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

/** Plain text out of Word and Excel files, for sending them as documents. */
object DocText {
    private fun parts(bytes: ByteArray): Map<String, ByteArray> {
        val out = HashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                if (e.name.endsWith(".xml")) out[e.name] = zip.readBytes()
            }
        }
        return out
    }

    private fun parser(xml: ByteArray): XmlPullParser = Xml.newPullParser().apply {
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        setInput(ByteArrayInputStream(xml), "UTF-8")
    }

    /** The paragraphs of word/document.xml, one a line. */
    fun docx(bytes: ByteArray): String {
        val xml = parts(bytes)["word/document.xml"] ?: throw AttachmentError("failed")
        val p = parser(xml)
        val lines = mutableListOf<String>()
        val line = StringBuilder()
        var inText = false
        // A w:tab outside a run is a tab stop's definition, not a tab.
        var inRun = false
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            when (p.eventType) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "w:t" -> inText = true
                    "w:r" -> inRun = true
                    "w:tab" -> if (inRun) line.append('\t')
                    "w:br" -> line.append('\n')
                }
                XmlPullParser.TEXT -> if (inText) line.append(p.text)
                XmlPullParser.END_TAG -> when (p.name) {
                    "w:t" -> inText = false
                    "w:r" -> inRun = false
                    "w:p" -> { lines += line.toString(); line.setLength(0) }
                }
            }
        }
        return lines.joinToString("\n").trim()
    }

    /** Each sheet's rows, cells joined by tabs, with shared strings resolved; sheets apart by a blank line. */
    fun xlsx(bytes: ByteArray): String {
        val parts = parts(bytes)
        val shared = mutableListOf<String>()
        parts["xl/sharedStrings.xml"]?.let { xml ->
            val p = parser(xml)
            val si = StringBuilder()
            var inText = false
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                when (p.eventType) {
                    XmlPullParser.START_TAG -> if (p.name == "t") inText = true
                    XmlPullParser.TEXT -> if (inText) si.append(p.text)
                    XmlPullParser.END_TAG -> when (p.name) {
                        "t" -> inText = false
                        "si" -> { shared += si.toString(); si.setLength(0) }
                    }
                }
            }
        }
        val sheets = parts.keys.filter { it.matches(Regex("xl/worksheets/sheet\\d+\\.xml")) }
            .sortedBy { it.filter(Char::isDigit).toInt() }
        return sheets.joinToString("\n\n") { name ->
            val p = parser(parts.getValue(name))
            val rows = mutableListOf<String>()
            val cells = mutableListOf<String>()
            var type = ""
            val value = StringBuilder()
            var inValue = false
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                when (p.eventType) {
                    XmlPullParser.START_TAG -> when (p.name) {
                        "c" -> {
                            type = p.getAttributeValue(null, "t") ?: ""
                            value.setLength(0)
                            // Excel leaves empty cells out: the column of "C2" is 3, and the skipped ones stay empty.
                            val col = (p.getAttributeValue(null, "r") ?: "").takeWhile(Char::isLetter).fold(0) { n, ch -> n * 26 + (ch.uppercaseChar() - 'A' + 1) }
                            while (cells.size < col - 1) cells += ""
                        }
                        "v", "t" -> inValue = true
                    }
                    XmlPullParser.TEXT -> if (inValue) value.append(p.text)
                    XmlPullParser.END_TAG -> when (p.name) {
                        "v", "t" -> inValue = false
                        "c" -> cells += if (type == "s") shared.getOrElse(value.toString().trim().toIntOrNull() ?: -1) { "" } else value.toString()
                        "row" -> { if (cells.any { it.isNotBlank() }) rows += cells.joinToString("\t"); cells.clear() }
                    }
                }
            }
            rows.joinToString("\n")
        }.trim()
    }

    /** The text cut to [max] characters, and whether it was cut. */
    fun limit(text: String, max: Int): Pair<String, Boolean> =
        if (text.length <= max) text to false else text.take(max.coerceAtLeast(0)) to true
}
