/*
 * Turns transcript events, local input and fallback polls into refresh plans from the configured
 * delays, without scheduling anything itself.
 */
package com.obtabex.android

class SessionTranscriptCoordinator(
    private val dirtyRefreshDelayMs: Long = SESSION_TRANSCRIPT_DIRTY_REFRESH_MS,
    private val listRefreshDelayMs: Long = SESSION_TRANSCRIPT_LIST_REFRESH_MS,
    private val inputFollowUpDelaysMs: List<Long> = SESSION_TRANSCRIPT_INPUT_FOLLOW_UP_DELAYS_MS
) {
    /**
     * A view refresh after the dirty delay plus a list refresh is planned only for a non-blank
     * event id equal to the selected one. Otherwise an argument-less plan is returned.
     */
    fun onTranscriptDirty(eventSessionId: String?, selectedSessionId: String?): TranscriptRefreshPlan {
        val sessionId = eventSessionId?.takeIf { it.isNotBlank() } ?: return TranscriptRefreshPlan()
        if (sessionId != selectedSessionId) return TranscriptRefreshPlan()
        return TranscriptRefreshPlan(
            viewRefresh = ScheduledSessionRefresh(sessionId, dirtyRefreshDelayMs),
            listRefreshDelayMs = listRefreshDelayMs
        )
    }

    /**
     * Returns one follow-up per configured delay, in list order. Blank ids get none.
     */
    fun onLocalInput(sessionId: String): List<ScheduledSessionRefresh> {
        if (sessionId.isBlank()) return emptyList()
        return inputFollowUpDelaysMs.map { ScheduledSessionRefresh(sessionId, it) }
    }

    /**
     * Everything is planned at 0 ms. The list is always refreshed, and the view only when a
     * non-blank session is selected.
     */
    fun onFallbackPoll(selectedSessionId: String?): TranscriptRefreshPlan {
        val sessionId = selectedSessionId?.takeIf { it.isNotBlank() }
            ?: return TranscriptRefreshPlan(listRefreshDelayMs = 0L)
        return TranscriptRefreshPlan(
            viewRefresh = ScheduledSessionRefresh(sessionId, 0L),
            listRefreshDelayMs = 0L
        )
    }
}
