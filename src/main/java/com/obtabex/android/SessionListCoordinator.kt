package com.obtabex.android

/**
 * Keeps the full session list and the selection for each room/agent scope, so switching back
 * restores both.
 */
class SessionListCoordinator {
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
        // Keeps the previous selection only while it is still visible after filtering; otherwise
        // falls back to the first visible session, or null when none are.
        val nextSelectedSessionId = selectedSessionId
            ?.takeIf { selected -> filtered.any { it.id == selected } }
            ?: filtered.firstOrNull()?.id

        // Caches the unfiltered list, so a later restore can apply a different query.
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
        // Saves the outgoing scope before reading the target, so switching to the same scope
        // returns the state just saved.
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
        // Passing the stored selection keeps an ended selected session visible when ended sessions
        // are hidden.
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
        // A selection that is not in the list is stored as null.
        cache[key] = SessionBucket(
            sessions = allSessions,
            selectedSessionId = selectedSessionId?.takeIf { selected ->
                allSessions.any { it.id == selected }
            },
        )
    }
}
