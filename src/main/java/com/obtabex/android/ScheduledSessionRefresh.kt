/*
 * Pairs a session id with a delay in milliseconds as an immutable value.
 */
package com.obtabex.android

data class ScheduledSessionRefresh(
    val sessionId: String,
    val delayMs: Long
)
