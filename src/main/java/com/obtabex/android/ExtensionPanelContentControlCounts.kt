/*
 * Holds five counts of panel content controls: sections, rows, fields, actions, options.
 */
package com.obtabex.android

data class ExtensionPanelContentControlCounts(
    val sections: Int,
    val rows: Int,
    val fields: Int,
    val actions: Int,
    val options: Int
)
