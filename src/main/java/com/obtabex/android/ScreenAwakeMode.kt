/*
 * Maps stored keys to screen-awake modes; every mode except System keeps the screen on, and only
 * the two timed modes carry a timeout.
 */
package com.obtabex.android

import java.util.Locale

enum class ScreenAwakeMode(val storageKey: String, val timeoutMillis: Long?) {
    System("system", null),
    FiveMinutes("5m", 5 * 60 * 1000L),
    ThirtyMinutes("30m", 30 * 60 * 1000L),
    Always("always", null);

    val keepsScreenOn: Boolean
        get() = this != System

    companion object {
        fun fromStorageKey(value: String?): ScreenAwakeMode {
            // Trimming and lowercasing with Locale.ROOT lets " 30M " match ThirtyMinutes; null or
            // unknown keys fall back to System.
            val key = value?.trim()?.lowercase(Locale.ROOT)
            return entries.firstOrNull { it.storageKey == key } ?: System
        }
    }
}
