/*
 * Pairs a panel id with a mounted instance, and construction rejects blank or whitespace-only ids.
 */
package com.obtabex.android

data class ExtensionPanelMountedActionTarget(
    val panelId: String,
    val instance: Any
) {
    init {
        require(panelId.trim().isNotBlank()) {
            "panelId must not be blank."
        }
    }
}
