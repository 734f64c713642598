/*
 * Describes a document to generate and converts it to and from JSON. toJson writes format,
 * filename, title and, for each block, its type, text and rows; fromJson reads the same keys back.
 * fromJson rejects the whole spec when format or blocks is unusable and silently drops malformed
 * entries. The derived properties are recomputed on every access from the stored fields.
 */
package com.xq63.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Describes a document to build: [format] is `pdf`, `docx`, or `xlsx`, with a [title]
 * and the content [blocks].
 */
data class FileSpec(
    val format: String,
    val filename: String,
    val title: String,
    val blocks: List<FileBlock>,
) {
    /** Same as [format]. */
    val extension: String get() = format

    /** File name with extension, e.g. `Bütçem.xlsx`. */
    val displayName: String get() = "$filename.$extension"

    /**
     * Anything other than pdf or docx falls through to the spreadsheet type.
     */
    val mimeType: String
        get() = when (format) {
            "pdf" -> "application/pdf"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            else -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        }

    /** Whether the title or any block contains Arabic-script characters (U+0600..U+06FF). */
    val rtl: Boolean
        get() {
            val all = buildString {
                append(title)
                blocks.joinTo(this, " ") { b -> b.text + b.rows.flatten().joinToString(" ") }
            }
            return all.any { c -> c.code in 0x0600..0x06FF }
        }

    fun toJson(): JSONObject = JSONObject()
        .put("format", format)
        .put("filename", filename)
        .put("title", title)
        .put(
            "blocks",
            JSONArray().also { arr ->
                for (b in blocks) arr.put(
                    JSONObject().put("type", b.type).put("text", b.text)
                        .put("rows", JSONArray().also { rs -> for (r in b.rows) rs.put(JSONArray(r)) })
                )
            },
        )

    companion object {
        fun fromJson(o: JSONObject): FileSpec? {
            // A missing or unrecognised format returns null instead of a default.
            val format = o.optString("format").takeIf { it in setOf("pdf", "docx", "xlsx") }
                ?: return null
            val arr = o.optJSONArray("blocks") ?: return null
            // Non-object entries are skipped, so the block list can shrink without error.
            val blocks = (0 until arr.length()).mapNotNull { i ->
                val e = arr.optJSONObject(i) ?: return@mapNotNull null
                // Missing rows become an empty list, and entries in rows that are not arrays are
                // skipped.
                val rows = e.optJSONArray("rows")?.let { rs ->
                    (0 until rs.length()).mapNotNull { j ->
                        rs.optJSONArray(j)?.let { r -> (0 until r.length()).map { k -> r.optString(k, "") } }
                    }
                } ?: emptyList()
                FileBlock(e.optString("type"), e.optString("text"), rows)
            }
            // The filename keeps only letters, digits, spaces, underscores and hyphens, so
            // "Q3/Report!" becomes "Q3Report"; if trimming leaves nothing, it falls back to XQ63.
            return FileSpec(
                format = format,
                filename = o.optString("filename").replace(Regex("[^\\p{L}\\p{N} _-]"), "")
                    .trim().ifEmpty { "XQ63" },
                title = o.optString("title"),
                blocks = blocks,
            )
        }
    }
}
