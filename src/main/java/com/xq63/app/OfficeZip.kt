package com.xq63.app

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Shared by [DocxFile] and [XlsxFile]: XML text escaping and the zip that holds the parts. */
internal object OfficeZip {
    fun esc(s: String): String = buildString {
        for (c in s) when (c) {
            '&' -> append("&amp;"); '<' -> append("&lt;"); '>' -> append("&gt;"); '"' -> append("&quot;")
            // Control characters other than tab and newline are not allowed in XML 1.0.
            else -> if (c >= ' ' || c == '\t' || c == '\n') append(c)
        }
    }

    fun zip(parts: List<Pair<String, String>>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for ((name, text) in parts) {
                z.putNextEntry(ZipEntry(name))
                z.write(text.toByteArray(Charsets.UTF_8))
                z.closeEntry()
            }
        }
        return out.toByteArray()
    }

    const val HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
    const val RELS_NS = "http://schemas.openxmlformats.org/package/2006/relationships"
    const val DOC_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
}
