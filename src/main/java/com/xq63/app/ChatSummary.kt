/*
 * Holds a summary text and the number of leading messages it covers, turned to and from a small
 * JSON object.
 */
package com.xq63.app

import org.json.JSONObject

/** 对话摘要：对话开头 count 条消息的压缩文本。 */
data class ChatSummary(val text: String, val count: Int) {

    fun toJson(): String =
        JSONObject().put("text", text).put("count", count).toString()

    companion object {
        // 摘要文本上限：超出视为损坏，fromJson 返回 null
        const val MAX_CHARS = 6000

        // Null input, bad JSON, blank text, text longer than MAX_CHARS, or a missing or
        // non-positive count all give null; for example, count 0 is rejected.
        fun fromJson(s: String?): ChatSummary? {
            if (s == null) return null
            return try {
                val o = JSONObject(s)
                val text = o.optString("text")
                val count = o.optInt("count", -1)
                if (text.isBlank() || text.length > MAX_CHARS || count <= 0) null
                else ChatSummary(text, count)
            } catch (_: Throwable) {
                null
            }
        }

        /** 摘要覆盖的条数须小于当前消息数才可用，否则返回 null。 */
        fun usable(s: ChatSummary?, messageCount: Int): ChatSummary? =
            if (s == null || s.count >= messageCount) null else s
    }
}
