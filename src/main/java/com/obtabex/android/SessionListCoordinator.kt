/*
 * Keeps an in-memory map from each room and agent scope to its full loaded session list and
 * selection, and builds visible snapshots from it. Both applyLoaded and restore run the full list
 * through filterVisible. They keep the prior selection if it is still visible, and otherwise use
 * the first visible session. switchScope saves the outgoing scope before it restores the incoming
 * one.
 */
package com.obtabex.android

import java.time.Instant

class SessionListCoordinator {
    /**
     * Keyed by relayScopeKey(roomId, agentId). Each bucket holds the unfiltered list, so a new
     * query needs no reload.
     */
    private val cache = mutableMapOf<String, SessionBucket>()

    fun applyLoaded(
        roomId: String,
        agentId: String?,
        loaded: List<SessionRecord>,
        selectedSessionId: String?,
        query: SessionListQuery,
    ): SessionListSnapshot {
        val filtered = filterVisible(
            loaded = loaded,
            selectedSessionId = selectedSessionId,
            query = query,
        )
        // The prior selection survives only if it passed filtering. Otherwise the first visible
        // session is chosen, or null when nothing is visible.
        val nextSelectedSessionId = selectedSessionId
            ?.takeIf { selected -> filtered.any { it.id == selected } }
            ?: filtered.firstOrNull()?.id

        // Stores the unfiltered list, so a later restore under a looser query can show sessions
        // that are hidden now.
        save(
            roomId = roomId,
            agentId = agentId,
            allSessions = loaded,
            selectedSessionId = nextSelectedSessionId,
        )

        return SessionListSnapshot(
            sessions = filtered,
            selectedSessionId = nextSelectedSessionId,
            allSessions = loaded,
        )
    }

    fun remember(
        roomId: String,
        agentId: String?,
        allSessions: List<SessionRecord>,
        selectedSessionId: String?,
    ) {
        save(
            roomId = roomId,
            agentId = agentId,
            allSessions = allSessions,
            selectedSessionId = selectedSessionId,
        )
    }

    fun switchScope(
        fromRoomId: String,
        fromAgentId: String?,
        allSessions: List<SessionRecord>,
        selectedSessionId: String?,
        toRoomId: String,
        toAgentId: String?,
        query: SessionListQuery,
    ): SessionListSnapshot {
        // Must run before restore. If both scopes map to the same key, restore then reads the list
        // just saved.
        remember(
            roomId = fromRoomId,
            agentId = fromAgentId,
            allSessions = allSessions,
            selectedSessionId = selectedSessionId,
        )
        return restore(
            roomId = toRoomId,
            agentId = toAgentId,
            query = query,
        )
    }

    fun restore(
        roomId: String,
        agentId: String?,
        query: SessionListQuery,
    ): SessionListSnapshot {
        // An unseen scope yields an empty list and a null selection.
        val bucket = cache[relayScopeKey(roomId, agentId)]
        val allSessions = bucket?.sessions ?: emptyList()
        val filtered = filterVisible(
            loaded = allSessions,
            selectedSessionId = bucket?.selectedSessionId,
            query = query,
        )
        val nextSelectedSessionId = bucket?.selectedSessionId
            ?.takeIf { selected -> filtered.any { it.id == selected } }
            ?: filtered.firstOrNull()?.id

        return SessionListSnapshot(
            sessions = filtered,
            selectedSessionId = nextSelectedSessionId,
            allSessions = allSessions,
        )
    }

    private fun save(
        roomId: String,
        agentId: String?,
        allSessions: List<SessionRecord>,
        selectedSessionId: String?,
    ) {
        val key = relayScopeKey(roomId, agentId)
        // A selected id absent from allSessions is stored as null, so a bucket never points at a
        // missing session.
        cache[key] = SessionBucket(
            sessions = allSessions,
            selectedSessionId = selectedSessionId?.takeIf { selected ->
                allSessions.any { it.id == selected }
            },
        )
    }
}

/**
 * Sorts newest first, then keeps only codex and claude sessions, then applies the CLI, status and
 * search filters, with ended-session hiding last.
 */
fun filterVisible(
    loaded: List<SessionRecord>,
    selectedSessionId: String?,
    query: SessionListQuery,
): List<SessionRecord> {
    val normalizedQuery = query.searchQuery.trim().lowercase()
    // Equal times fall back to the raw createdAt string in descending order, then to input order.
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
                // Under All, the last filter can still drop ended sessions when hideEndedSessions
                // is set, but it always keeps the selected one.
                SessionStatusFilter.All -> true
                // Unavailable sessions are excluded here, so an unavailable session that is not
                // ended matches neither Running nor Ended.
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
    // "Claude_Code" becomes "claude-code" and maps to "claude". Unmatched values return without
    // the separator change, so "codex_cli" stays "codex_cli" and is filtered out.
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
    // Blank or unparsable times become Long.MIN_VALUE, so they sort after dated sessions.
    if (value.isBlank()) return Long.MIN_VALUE
    // A plain number such as "1700" is taken directly as epoch milliseconds. Anything else must
    // parse as an ISO-8601 instant.
    value.toLongOrNull()?.let { return it }
    return runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(Long.MIN_VALUE)
}
