package com.xq63.app

import org.json.JSONArray
import org.json.JSONObject

object ChatCodec {
    /** Serialize a chat as a v1 JSON envelope (title, flags, updatedAt, messages). */
    fun encode(title: String, updatedAt: Long, messages: List<Msg>,
               customTitle: Boolean = false, pinned: Boolean = false): String {
        val arr = JSONArray()
        for (m in messages) {
            val o = JSONObject().put("role", m.role).put("content", m.content)
            // Optional arrays are only written when non-empty.
            if (m.sources.isNotEmpty()) o.put("sources", JSONArray().apply { for (s in m.sources) put(JSONObject().put("title", s.title).put("url", s.url)) })
            if (m.files.isNotEmpty()) o.put("files", JSONArray().apply { for (f in m.files) put(f.toJson()) })
            if (m.genImages.isNotEmpty()) o.put("genImages", JSONArray(m.genImages))
            // [m.attachments] is display metadata only: name, kind and an optional thumbnail.
            if (m.attachments.isNotEmpty()) o.put("attachments", JSONArray().apply { for (a in m.attachments) put(JSONObject().put("name", a.name).put("kind", a.kind).apply { a.thumb?.let { put("thumb", it) } }) })
            arr.put(o)
        }
        // Readers of this envelope get v, title, flags and updatedAt, but decode below reads back
        // only the messages array.
        return JSONObject()
            .put("v", 1).put("title", title).put("customTitle", customTitle).put("pinned", pinned)
            .put("updatedAt", updatedAt).put("messages", arr).toString()
    }

    /** Deserialize the message list. The ChatMeta slot of the result is always null. Only "user" and
     *  "assistant" messages are kept; sources need an https URL, thumbs and generated images a valid store name. */
    fun decode(text: String): Pair<ChatMeta?, List<Msg>> {
        val msgs = mutableListOf<Msg>()
        // Malformed text throws JSONException here; a missing messages array decodes as an empty
        // list.
        val root = JSONObject(text)
        val arr = root.optJSONArray("messages") ?: JSONArray()
        for (i in 0 until arr.length()) {
            // Non-object entries and unknown roles are skipped rather than failing the decode.
            val o = arr.optJSONObject(i) ?: continue
            val role = o.optString("role")
            val m = if (role == "user" || role == "assistant") {
                // A source without a title falls back to its URL.
                val srcs = o.optJSONArray("sources")?.let { a ->
                    (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { s -> val u = s.optString("url"); if (u.startsWith("https://")) Source(s.optString("title", u), u) else null } }
                } ?: emptyList()
                val files = o.optJSONArray("files")?.let { a -> (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { FileSpec.fromJson(it) } } } ?: emptyList()
                // Kind defaults to "image"; a thumb that ImageStore.validName rejects becomes null
                // and the attachment is still kept.
                val attachments = o.optJSONArray("attachments")?.let { a -> (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { j -> Attachment(j.optString("name"), j.optString("kind", "image"), thumb = j.optString("thumb").let { t -> if (ImageStore.validName(t)) t else null }) } } } ?: emptyList()
                // Names that validName rejects are dropped from the list, not replaced.
                val genImg = o.optJSONArray("genImages")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { n ->
                    ImageStore.validName(n)
                } } ?: emptyList()
                Msg(role, o.optString("content"), srcs, files, attachments, genImg)
            } else null
            if (m != null) msgs.add(m)
        }
        return null to msgs
    }

    /** First user message with whitespace collapsed, cut to 50 chars. An attachment-only opening message shows its
     *  first attachment's name rather than a bare ellipsis. */
    fun titleOf(messages: List<Msg>): String {
        val first = messages.firstOrNull { it.role == "user" } ?: return "…"
        // "  Hi\n\tthere " becomes "Hi there"; blank content falls back to the first attachment's
        // name.
        val t = first.content.trim().replace(Regex("\\s+"), " ").ifEmpty { first.attachments.firstOrNull()?.name ?: "…" }
        // A 60-char title becomes its first 50 chars plus "…", 51 in all.
        return if (t.length > 50) t.take(50) + "…" else t
    }
}
