/*
 * Tags a piece of transcript text as a code block or plain text.
 */
package com.obtabex.android

internal data class TranscriptTextSegment(val text: String, val codeBlock: Boolean)
