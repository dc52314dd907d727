package com.obtabex.android

/**
 * Both flags are stored independently; nothing here derives collapsed from expandable.
 */
internal data class TranscriptDisplayText(
    val text: String,
    val expandable: Boolean,
    val collapsed: Boolean
)
