/*
 * Holds a panel's ids, display title and install and load status.
 */
package com.obtabex.android

data class MobilePanelDescriptor(
    val componentId: String,
    val panelId: String,
    val title: String,
    val installed: Boolean,
    val loaded: Boolean,
    val errorMessage: String = "",
) {
    init {
        // Construction throws IllegalArgumentException for empty or whitespace-only ids; title and
        // errorMessage are not checked.
        require(componentId.trim().isNotBlank()) { "componentId must not be blank." }
        require(panelId.trim().isNotBlank()) { "panelId must not be blank." }
    }
}
