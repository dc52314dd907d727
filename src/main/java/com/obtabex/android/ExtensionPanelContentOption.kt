package com.obtabex.android

/**
 * Choice of a select field. When parsed by fromJson, value is never blank and label falls back to
 * value.
 */
data class ExtensionPanelContentOption(val value: String, val label: String)
