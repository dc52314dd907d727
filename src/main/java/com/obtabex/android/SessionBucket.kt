/*
 * Groups session records with the selected session's id, which may be null.
 */
package com.obtabex.android

data class SessionBucket(
    val sessions: List<SessionRecord>,
    val selectedSessionId: String?
)
