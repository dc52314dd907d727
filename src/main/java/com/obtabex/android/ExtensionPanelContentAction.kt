/*
 * Describes one action a panel can show: id, label, style, icon and enabled flag.
 */
package com.obtabex.android

data class ExtensionPanelContentAction(
    val id: String,
    val label: String,
    val style: String,
    val icon: String,
    val enabled: Boolean
)
