/*
 * Prepares transcript text for display. Each entry point first unifies line endings and trims
 * trailing whitespace. shouldCollapseTranscriptText checks the character and line limits, and
 * transcriptDisplayText returns either the full text or a shortened preview, with flags for an
 * expand control. transcriptTextSegments splits the text into plain parts and triple-backtick code
 * parts.
 */
package com.obtabex.android

const val TRANSCRIPT_COLLAPSED_MAX_CHARS = 1_200

const val TRANSCRIPT_COLLAPSED_MAX_LINES = 12

fun transcriptDisplayText(
    text: String,
    expanded: Boolean,
): TranscriptDisplayText {
    val normalized = normalizedTranscriptText(text)
    // Long text shown expanded stays expandable, so it can collapse again. Short text is never
    // marked expandable.
    return if (!shouldCollapseTranscriptText(normalized) || expanded) {
        TranscriptDisplayText(
            text = normalized,
            expandable = shouldCollapseTranscriptText(normalized),
            collapsed = false,
        )
    } else {
        TranscriptDisplayText(
            text = collapsedTranscriptPreview(normalized),
            expandable = true,
            collapsed = true,
        )
    }
}

fun shouldCollapseTranscriptText(text: String): Boolean {
    val normalized = normalizedTranscriptText(text)
    // Blank text counts as zero lines; otherwise the count is newlines plus one. For example, 13
    // lines exceed the 12-line limit.
    val lineCount = if (normalized.isBlank()) 0 else normalized.count { it == '\n' } + 1
    return normalized.length > TRANSCRIPT_COLLAPSED_MAX_CHARS ||
        lineCount > TRANSCRIPT_COLLAPSED_MAX_LINES
}

internal fun transcriptTextSegments(text: String): List<TranscriptTextSegment> {
    val normalized = normalizedTranscriptText(text)
    if (normalized.isBlank()) return emptyList()

    val segments = mutableListOf<TranscriptTextSegment>()
    val buffer = StringBuilder()
    var inCode = false

    fun flush() {
        val value = buffer.toString().trimEnd('\n')
        if (value.isNotBlank()) {
            segments += TranscriptTextSegment(value, inCode)
        }
        buffer.clear()
    }

    // A line that starts with ``` after leading spaces toggles code mode and is dropped, together
    // with anything after the fence marker on that line.
    normalized.split('\n').forEach { line ->
        if (line.trimStart().startsWith("```")) {
            flush()
            inCode = !inCode
        } else {
            if (buffer.isNotEmpty()) buffer.append('\n')
            buffer.append(line)
        }
    }
    flush()
    // If every segment was blank, as with text made only of fence lines, the whole text is
    // returned as one plain segment.
    return segments.ifEmpty { listOf(TranscriptTextSegment(normalized, false)) }
}

private fun collapsedTranscriptPreview(text: String): String {
    val lines = text.lineSequence().take(TRANSCRIPT_COLLAPSED_MAX_LINES).joinToString("\n")
    val lineCount = text.count { it == '\n' } + 1
    val preview = if (lineCount > TRANSCRIPT_COLLAPSED_MAX_LINES) {
        lines
    } else {
        text
    }
    // The ellipsis line is appended even when the text was not shortened.
    return preview.take(TRANSCRIPT_COLLAPSED_MAX_CHARS).trimEnd() + "\n..."
}

private fun normalizedTranscriptText(text: String): String {
    return text.replace("\r\n", "\n").replace('\r', '\n').trimEnd()
}
