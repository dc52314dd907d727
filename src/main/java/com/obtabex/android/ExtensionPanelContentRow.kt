/*
 * A label and value pair with optional status text, shown in a section.
 */
package com.obtabex.android

data class ExtensionPanelContentRow(val label: String, val value: String, val status: String)
