/*
 * Helpers for building a chat request. memberOf accepts only an XQ member number, planSend chooses
 * the summary and message window to send, recentWindow trims history to a budget, and newRequestId
 * makes a random id.
 */
package com.xq63.app

import java.security.SecureRandom
import org.json.JSONObject

// 成员号：XQ 加 7 位数字，不符合则返回 null
fun memberOf(o: JSONObject): String? =
    o.optString("member", "").takeIf { Regex("^XQ[0-9]{7}$").matches(it) }

fun planSend(all: List<Msg>, summary: ChatSummary?): SendPlan {
    val active = ChatSummary.usable(summary, all.size)
    val wireStart = active?.count ?: 0
    val rest = all.drop(wireStart)
    val wire = recentWindow(rest)
    // The last value is where the window starts in all. For example, a summary covering 10 of 40
    // messages leaves 30, and a window of 24 gives 10 + (30 - 24) = 16.
    return SendPlan(active, wire, wireStart + (rest.size - wire.size))
}

fun recentWindow(
    all: List<Msg>,
    maxMessages: Int = 24,
    maxChars: Int = 24_000,
    perMessage: Int = 7_500,
): List<Msg> {
    val out = ArrayDeque<Msg>()
    var used = 0
    for (i in all.indices.reversed()) {
        if (out.size >= maxMessages) break
        var message = all[i]
        // 最新一条保持完整，更早的过长消息只保留末尾
        val content = if (i < all.lastIndex && message.content.length > perMessage)
            "…" + message.content.takeLast(perMessage - 1)
        else
            message.content
        // The newest message is always kept, even if it alone exceeds maxChars.
        if (used + content.length > maxChars && out.isNotEmpty()) break
        used += content.length
        if (content != message.content) message = message.copy(content = content)
        out.addFirst(message)
    }
    return out.toList()
}

fun newRequestId(): String {
    val bytes = ByteArray(16)
    SecureRandom().nextBytes(bytes)
    // 16 random bytes give a 32-character hex id.
    return bytes.joinToString("") { "%02x".format(it) }
}
