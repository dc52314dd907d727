/*
 * Bundles transcript text for display with flags saying whether it can expand and whether it is
 * collapsed.
 */
package com.obtabex.android

data class TranscriptDisplayText(
    val text: String,
    val expandable: Boolean,
    val collapsed: Boolean
)
