/*
 * Both refresh parts default to null, so a plan may hold either, both or neither.
 */
package com.obtabex.android

data class TranscriptRefreshPlan(
    val viewRefresh: ScheduledSessionRefresh? = null,
    val listRefreshDelayMs: Long? = null
)
