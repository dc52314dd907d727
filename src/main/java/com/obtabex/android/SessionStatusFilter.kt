/*
 * Pairs each status filter with its string storage key and parses keys back.
 */
package com.obtabex.android

enum class SessionStatusFilter(val storageKey: String) {
    All("all"),
    Running("running"),
    Ended("ended");

    companion object {
        /**
         * Input is trimmed and lowercased first, so " Ended " matches Ended. Null or unknown keys
         * give All.
         */
        fun fromStorageKey(value: String?): SessionStatusFilter {
            val normalized = value.orEmpty().trim().lowercase()
            return entries.firstOrNull { it.storageKey == normalized } ?: All
        }
    }
}
