/*
 * UI languages with code, direction and native name; from returns null for unknown or null codes.
 */
package com.xq63.app

/** Supported UI languages. */
enum class Lang(val code: String, val rtl: Boolean, val nativeName: String) {
    AR("ar", true, "العربية"),
    TR("tr", false, "Türkçe"),
    EN("en", false, "English");

    companion object {
        fun from(code: String?) = entries.firstOrNull { it.code == code }
    }
}
