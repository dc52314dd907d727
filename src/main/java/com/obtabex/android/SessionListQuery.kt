/*
 * Holds the filters filterVisible applies; only hideEndedSessions has no default.
 */
package com.obtabex.android

data class SessionListQuery(
    val hideEndedSessions: Boolean,
    val cliFilter: SessionCliFilter = SessionCliFilter.All,
    val statusFilter: SessionStatusFilter = SessionStatusFilter.All,
    val searchQuery: String = "",
)
