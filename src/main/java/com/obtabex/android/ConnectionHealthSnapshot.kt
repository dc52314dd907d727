/*
 * Holds one parsed health check and renders it two ways: a short " / "-joined summary for display
 * and a JSON object for diagnostics. Nullable fields mean the report did not carry that value, and
 * both outputs leave them out instead of inventing one.
 */
package com.obtabex.android

import org.json.JSONObject

data class ConnectionHealthSnapshot(
    val mode: String,
    val status: String,
    val service: String,
    val transport: String,
    val version: String,
    val time: String,
    val relayConnected: Boolean?,
    val relayRoom: String,
    val relayDeviceId: String,
    val targetBaseId: String,
    val pendingRelayRequests: Int?,
    val requestQueueSize: Int?,
    val highPriorityRequestQueueSize: Int?,
    val requestTimeoutMillis: Long?,
    val agentsStatus: String
) {
    /**
     * This is true only when status equals "ok", ignoring case, so "UNAVAILABLE" or any other text
     * counts as unhealthy.
     */
    val healthy: Boolean
        get() = status.equals("ok", ignoreCase = true)

    fun summaryText(): String {
        // Mode and status are always present in the result. For example, service "Base", status
        // "OK" and mode "direct" with all else blank give "Base / OK / mode=direct".
        return buildList {
            if (service.isNotBlank()) add(service)
            add(status.ifBlank { "UNAVAILABLE" })
            if (version.isNotBlank()) add("version=$version")
            add("mode=$mode")
            if (transport.isNotBlank()) add("transport=$transport")
            if (relayConnected != null) add("relay=${if (relayConnected) "connected" else "disconnected"}")
            if (relayRoom.isNotBlank()) add("room=$relayRoom")
            // At most one base= entry is added, preferring relayDeviceId. For example, an empty
            // relayDeviceId with targetBaseId "b1" gives "base=b1".
            if (relayDeviceId.isNotBlank()) add("base=$relayDeviceId")
            else if (targetBaseId.isNotBlank()) add("base=$targetBaseId")
            if (agentsStatus.isNotBlank()) add("agents=$agentsStatus")
        }.joinToString(" / ")
    }

    fun toDiagnosticDetails(): JSONObject {
        return JSONObject()
            .put("mode", mode)
            .put("status", status)
            .put("service", service)
            .put("transport", transport)
            .put("version", version)
            .put("time", time)
            .put("relayRoom", relayRoom)
            .put("relayDeviceId", relayDeviceId)
            .put("targetBaseId", targetBaseId)
            .put("agentsStatus", agentsStatus)
            .apply {
                // Nullable fields are written only when set, so a reader can tell an absent value
                // from zero or false. The string fields above are always written, even when empty.
                relayConnected?.let { put("relayConnected", it) }
                pendingRelayRequests?.let { put("pendingRelayRequests", it) }
                requestQueueSize?.let { put("requestQueueSize", it) }
                highPriorityRequestQueueSize?.let { put("highPriorityRequestQueueSize", it) }
                requestTimeoutMillis?.let { put("requestTimeoutMillis", it) }
            }
    }
}
