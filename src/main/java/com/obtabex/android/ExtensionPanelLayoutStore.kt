/*
 * Saves panel layouts as one JSON string in SharedPreferences and builds controllers whose every
 * change is written back through save; an empty set removes the key instead of writing it.
 */
package com.obtabex.android

import android.content.SharedPreferences

/**
 * Persistence Store for [ExtensionPanelLayouts].
 */
class ExtensionPanelLayoutStore(private val preferences: SharedPreferences) {
    fun load(): ExtensionPanelLayouts = ExtensionPanelLayouts.fromJson(preferences.getString(PREF_KEY, ""))

    fun save(layouts: ExtensionPanelLayouts) {
        preferences.edit().also { editor ->
            if (layouts.isEmpty()) editor.remove(PREF_KEY) else editor.putString(PREF_KEY, layouts.toJson())
        }.apply()
    }

    /**
     * Clears only the stored data; a controller that was already built keeps its in-memory
     * layouts.
     */
    fun reset() {
        preferences.edit().remove(PREF_KEY).apply()
    }

    fun controller(): ExtensionPanelLayoutController =
        ExtensionPanelLayoutController(load(), onPersist = ::save)

    companion object {
        const val PREF_KEY: String = "extensionPanelLayouts"
    }
}
