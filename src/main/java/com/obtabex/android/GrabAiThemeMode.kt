/*
 * Theme modes, each tied to the string key it is stored under.
 */
package com.obtabex.android

enum class GrabAiThemeMode(val storageKey: String) {
    System("system"),
    Light("light"),
    Dark("dark");

    companion object {
        fun fromStorageKey(value: String?): GrabAiThemeMode {
            // Input is trimmed and lowercased first, so " Dark " maps to Dark, while null or
            // unknown keys fall back to System.
            return entries.firstOrNull { it.storageKey == value?.trim()?.lowercase() }
                ?: System
        }
    }
}
