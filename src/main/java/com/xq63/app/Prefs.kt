/*
 * Exposes one private SharedPreferences file as typed properties. Each getter reads its key
 * directly and each setter writes with apply(), which commits in the background, so this class
 * caches nothing.
 */
package com.xq63.app

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    private val p: SharedPreferences = context.getSharedPreferences("xq63", Context.MODE_PRIVATE)
    /**
     * Stored as the language code and turned back into a Lang when read. Setting null removes the
     * key.
     */
    var lang: Lang?
        get() = Lang.from(p.getString("lang", null))
        set(v) { p.edit().putString("lang", v?.code).apply() }
    var token: String?
        get() = p.getString("token", null)
        set(v) { p.edit().putString("token", v).apply() }
    var consentAnswered: Boolean
        get() = p.getBoolean("consent_answered", false)
        set(v) { p.edit().putBoolean("consent_answered", v).apply() }
    var consent: Boolean
        get() = p.getBoolean("consent", false)
        set(v) { p.edit().putBoolean("consent", v).apply() }
    var chatsOwner: String?
        get() = p.getString("chats_owner", null)
        set(v) { p.edit().putString("chats_owner", v).apply() }
    var name: String?
        get() = p.getString("name", null)
        set(v) { p.edit().putString("name", v).apply() }
    var memberId: String?
        get() = p.getString("member_id", null)
        set(v) { p.edit().putString("member_id", v).apply() }
    /**
     * Falls back to the DEEP_SPACE key when nothing is stored.
     */
    var theme: String
        get() = p.getString("theme", Themes.DEEP_SPACE.key) ?: Themes.DEEP_SPACE.key
        set(v) { p.edit().putString("theme", v).apply() }
    var currentChat: String?
        get() = p.getString("current_chat", null)
        set(v) { p.edit().putString("current_chat", v).apply() }
}
