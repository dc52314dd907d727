/*
 * Wraps one session's status fields and recent events. isWorking judges activity from the parsed
 * event entries when any exist, and otherwise from the status strings; an ended lifecycle always
 * yields false.
 */
package com.obtabex.android

data class SessionView(
    val sessionId: String,
    val cli: String,
    val outputMode: String,
    val lifecycleStatus: String,
    val detectedState: String,
    val recentInputs: List<String>,
    val recentEvents: List<String>
) {
    fun displayEntries(): List<SessionConversationEntryData> {
        return recentEvents.mapNotNull(String::toServerConversationEntry).dedupeAdjacentDisplayEntries()
    }

    fun isWorking(displayEntries: List<SessionConversationEntryData> = displayEntries()): Boolean {
        if (isEndedLifecycle()) {
            return false
        }
        // Once any entry parses, the status strings no longer matter, and the result comes only
        // from hasPendingUserInput.
        if (displayEntries.isNotEmpty()) {
            return displayEntries.hasPendingUserInput()
        }
        return lifecycleStatus.equals("working", ignoreCase = true) ||
            detectedState.equals("working", ignoreCase = true)
    }

    private fun isEndedLifecycle(): Boolean {
        // Uppercasing first means "exited" and "Exited" both count as ended.
        return lifecycleStatus.uppercase() in setOf("KILLED", "EXITED", "FAILED", "UNAVAILABLE")
    }
}
