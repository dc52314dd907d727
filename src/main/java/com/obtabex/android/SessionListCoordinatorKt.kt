@file:JvmName("SessionListCoordinatorKt")

package com.obtabex.android

import java.time.Instant

fun filterVisible(
    loaded: List<SessionRecord>,
    selectedSessionId: String?,
    query: SessionListQuery,
): List<SessionRecord> {
    val normalizedQuery = query.searchQuery.trim().lowercase()
    // Newest first. Equal times fall back to the raw createdAt text, then to the original order.
    return loaded
        .withIndex()
        .sortedWith(
            compareByDescending<IndexedValue<SessionRecord>> { createdAtSortMillis(it.value) }
                .thenByDescending { it.value.createdAt.trim() }
                .thenBy { it.index },
        )
        .map { it.value }
        .filter { normalizedCliForSessionList(it) == "codex" || normalizedCliForSessionList(it) == "claude" }
        .filter { session ->
            when (query.cliFilter) {
                SessionCliFilter.All -> true
                SessionCliFilter.Codex -> normalizedCliForSessionList(session) == "codex"
                SessionCliFilter.Claude -> normalizedCliForSessionList(session) == "claude"
            }
        }
        .filter { session ->
            when (query.statusFilter) {
                SessionStatusFilter.All -> true
                SessionStatusFilter.Running -> isRunningForSessionList(session)
                SessionStatusFilter.Ended -> session.isEnded()
            }
        }
        .filter { session ->
            normalizedQuery.isBlank() ||
                session.displayName().lowercase().contains(normalizedQuery) ||
                session.id.lowercase().contains(normalizedQuery)
        }
        .filter { session ->
            !(query.statusFilter == SessionStatusFilter.All &&
                query.hideEndedSessions &&
                session.isEnded() &&
                session.id != selectedSessionId)
        }
}

private fun isRunningForSessionList(session: SessionRecord): Boolean = !session.isEnded() && !session.isUnavailable()

private fun normalizedCliForSessionList(session: SessionRecord): String {
    val value = session.cli.trim().lowercase()
    // For example, "Claude_Code" becomes "claude-code" and then "claude". Unknown values are
    // returned without the dash replacement.
    return when (value.replace("_", "-").replace(" ", "-")) {
        "codex" -> "codex"
        "claude" -> "claude"
        "claude-code" -> "claude"
        "claudecode" -> "claude"
        else -> value
    }
}

private fun createdAtSortMillis(session: SessionRecord): Long {
    val value = session.createdAt.trim()
    if (value.isBlank()) return Long.MIN_VALUE
    // A numeric string such as "1500" is taken as milliseconds.
    value.toLongOrNull()?.let { return it }
    // Blank or unparseable values get Long.MIN_VALUE, so they sort last.
    return runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(Long.MIN_VALUE)
}
