package com.xq63.app

import android.content.Context
import android.content.SharedPreferences

// Helpers that back the chat-list drawer and header, and the per-chat drafts + cached summaries.
fun drawerSections(chats: List<ChatMeta>, query: String): Pair<List<ChatMeta>, List<ChatMeta>> {
    // Matching is a case-insensitive substring test; a blank query keeps every chat.
    val matched = query.trim().let { q -> if (q.isEmpty()) chats else chats.filter { it.title.contains(q, true) } }
    // Pinned chats form the first list; both lists keep the input order.
    return matched.filter { it.pinned } to matched.filterNot { it.pinned }
}

/** Avatar initial for the header: the name's first letter or digit (uppercased), or
 *  "XQ" when the name contains no letter or digit. */
fun avatarLetter(name: String): String {
    // "  7 days" gives "7"; "!!" gives "XQ".
    val c = name.trim().firstOrNull { it.isLetterOrDigit() } ?: return "XQ"
    return c.uppercaseChar().toString()
}

/** Sanitise a user-entered display name: collapse whitespace runs to one space, trim,
 *  and cap at 40 chars. */
fun cleanName(name: String): String =
    name.replace(Regex("\\s+"), " ").trim().take(40)

class ChatExtras(context: Context) {
    private val drafts: SharedPreferences = context.getSharedPreferences("xq63_drafts", Context.MODE_PRIVATE)
    private val summaries: SharedPreferences = context.getSharedPreferences("xq63_summaries", Context.MODE_PRIVATE)

    /** null chatId = an unsaved "new chat". */
    private fun key(chatId: String?) = chatId ?: "new"

    fun draft(chatId: String?): String = drafts.getString(key(chatId), "") ?: ""

    /** Blank text clears the entry. */
    fun setDraft(chatId: String?, text: String) {
        // Stored drafts are capped at 7500 chars; longer text is truncated.
        if (text.isBlank()) drafts.edit().remove(key(chatId)).apply()
        else drafts.edit().putString(key(chatId), text.take(7500)).apply()
    }

    fun summary(chatId: String): ChatSummary? = ChatSummary.fromJson(summaries.getString(chatId, null))
    fun setSummary(chatId: String, s: ChatSummary) { summaries.edit().putString(chatId, s.toJson()).apply() }

    /** Drop everything stored against a chat id. */
    fun forget(chatId: String) {
        // Removes by the raw id; the unsaved-chat draft lives under "new".
        drafts.edit().remove(chatId).apply()
        summaries.edit().remove(chatId).apply()
    }

    fun clearAll() {
        drafts.edit().clear().apply()
        summaries.edit().clear().apply()
    }
}
