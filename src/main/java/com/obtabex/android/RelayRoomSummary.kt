/*
 * Holds a relay room's online state and per-base statuses, and answers whether a given base device
 * is online.
 */
package com.obtabex.android

data class RelayRoomSummary(
    val roomId: String,
    val roomOnline: Boolean,
    val onlineBases: Int,
    val roomStatus: String,
    val staleReason: String,
    val baseStatuses: List<RelayBaseStatus>
) {
    fun isBaseOnline(baseDeviceId: String): Boolean {
        val normalized = baseDeviceId.trim()
        if (normalized.isBlank()) return onlineBases > 0 || baseStatuses.any { it.baseOnline }
        val matching = baseStatuses.filter { it.baseDeviceId == normalized }
        // An unlisted base counts as online only when no statuses exist and onlineBases is
        // positive.
        return if (matching.isNotEmpty()) matching.any { it.baseOnline } else baseStatuses.isEmpty() && onlineBases > 0
    }
}
