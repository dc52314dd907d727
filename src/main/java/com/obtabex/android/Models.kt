/*
 * Turns raw transcript lines into user or assistant entries and merges transcript snapshots into
 * the list shown on screen. Every path strips carriage returns, trims, drops blank entries and
 * collapses adjacent identical entries through appendDisplayEntry. mergeTranscriptDisplayEntries
 * picks the local list, the incoming list or a stitched union of the two, and keeps local user
 * input that has no reply yet.
 */
package com.obtabex.android

/**
 * A line with a leading "> " marker becomes a user entry with the marker removed. Any other
 * non-blank line becomes assistant text.
 */
fun String.toServerConversationEntry(): SessionConversationEntryData? {
    val normalized = replace("\r", "").trim()
    if (normalized.isBlank()) return null

    return when {
        normalized.startsWith("> ") -> {
            val text = normalized.removePrefix("> ").trim()
            if (text.isBlank()) {
                null
            } else {
                SessionConversationEntryData(SessionSpeaker.User, text)
            }
        }

        else -> SessionConversationEntryData(SessionSpeaker.Assistant, normalized)
    }
}

fun appendDisplayEntry(
    existing: List<SessionConversationEntryData>,
    incoming: SessionConversationEntryData
): List<SessionConversationEntryData> {
    val normalized = incoming.text.replace("\r", "").trim()
    if (normalized.isBlank()) return existing
    val normalizedIncoming = incoming.copy(text = normalized)

    if (existing.isEmpty()) {
        return listOf(normalizedIncoming)
    }

    val last = existing.last()
    // Only an exact repeat of the last entry is skipped, so the sequence A, B, A keeps all three.
    return if (last.speaker == normalizedIncoming.speaker && last.text == normalizedIncoming.text) {
        existing
    } else {
        existing + normalizedIncoming
    }
}

// Keeps local entries that the incoming transcript has not caught up with yet,
// and stitches the two lists together where the tail of one matches the head of the other.
fun mergeTranscriptDisplayEntries(
    existing: List<SessionConversationEntryData>,
    incoming: List<SessionConversationEntryData>
): List<SessionConversationEntryData> {
    val normalizedExisting = existing.normalizeDisplayEntries()
    val normalizedIncoming = incoming.normalizeDisplayEntries()

    // An empty snapshot clears the display unless a user message is still waiting for a reply.
    if (normalizedIncoming.isEmpty()) {
        return if (normalizedExisting.hasPendingUserInput()) normalizedExisting else emptyList()
    }

    if (normalizedExisting.isEmpty()) {
        return normalizedIncoming
    }

    // Incoming extends existing. For example, existing [U1, A1] and incoming [U1, A1, A2] return
    // the incoming list.
    if (normalizedIncoming.size >= normalizedExisting.size &&
        normalizedExisting == normalizedIncoming.take(normalizedExisting.size)
    ) {
        return normalizedIncoming
    }

    // The local list is ahead of the server only by entries that hold unanswered user input, so
    // the local list is kept.
    if (
        normalizedExisting.size > normalizedIncoming.size &&
        normalizedExisting.take(normalizedIncoming.size) == normalizedIncoming &&
        normalizedExisting.drop(normalizedIncoming.size).hasPendingUserInput()
    ) {
        return normalizedExisting
    }

    val overlap = maxTranscriptOverlap(normalizedExisting, normalizedIncoming)
    if (overlap > 0) {
        // For example, existing [A, B, C] and incoming [B, C, D] give an overlap of 2 and the
        // result [A, B, C, D].
        return (normalizedExisting + normalizedIncoming.drop(overlap)).dedupeAdjacentDisplayEntries()
    }

    // With no shared boundary, the incoming snapshot replaces the local list.
    return normalizedIncoming
}

// True when the last non-blank user entry has no non-blank assistant reply after it.
fun List<SessionConversationEntryData>.hasPendingUserInput(): Boolean {
    val lastUserIndex = indexOfLast { entry ->
        entry.speaker == SessionSpeaker.User && entry.text.isNotBlank()
    }
    if (lastUserIndex < 0) return false

    return drop(lastUserIndex + 1).none { entry ->
        entry.speaker == SessionSpeaker.Assistant && entry.text.isNotBlank()
    }
}

private fun List<SessionConversationEntryData>.normalizeDisplayEntries(): List<SessionConversationEntryData> {
    return mapNotNull { entry ->
        val normalizedText = entry.text.replace("\r", "").trim()
        if (normalizedText.isBlank()) {
            null
        } else {
            entry.copy(text = normalizedText)
        }
    }.dedupeAdjacentDisplayEntries()
}

internal fun List<SessionConversationEntryData>.dedupeAdjacentDisplayEntries(): List<SessionConversationEntryData> {
    // Rebuilds the list through appendDisplayEntry, which also normalizes each entry's text again.
    return fold(emptyList()) { acc, entry -> appendDisplayEntry(acc, entry) }
}

private fun maxTranscriptOverlap(
    existing: List<SessionConversationEntryData>,
    incoming: List<SessionConversationEntryData>
): Int {
    val maxCandidate = minOf(existing.size, incoming.size)
    // Tries the longest candidate first, so the largest tail-to-head match wins. Each candidate
    // compares sublists, so the cost grows quadratically with list length.
    for (overlap in maxCandidate downTo 1) {
        if (existing.takeLast(overlap) == incoming.take(overlap)) {
            return overlap
        }
    }
    return 0
}
