/*
 * Holds the visible sessions and the selection; allSessions defaults to the visible list.
 */
package com.obtabex.android

data class SessionListSnapshot(
    val sessions: List<SessionRecord>,
    val selectedSessionId: String?,
    val allSessions: List<SessionRecord> = sessions,
)
