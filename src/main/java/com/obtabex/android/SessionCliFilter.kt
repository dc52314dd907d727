/*
 * Parses a stored key into a session filter, defaulting to All.
 */
package com.obtabex.android

import java.util.Locale

enum class SessionCliFilter(val storageKey: String) {
    All("all"),
    Codex("codex"),
    Claude("claude");

    companion object {
        fun fromStorageKey(value: String?): SessionCliFilter {
            // orEmpty turns null into an empty string, which matches no key, so null, blank or
            // unknown input yields All, while " Claude" yields Claude.
            val key = value.orEmpty().trim().lowercase(Locale.ROOT)
            return entries.firstOrNull { it.storageKey == key } ?: All
        }
    }
}
