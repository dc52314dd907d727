/*
 * Fetches a health report from the Base and flattens its JSON into a ConnectionHealthSnapshot.
 * fetchConnectionHealth builds the client APIs from the connection settings, calls the health
 * endpoint, and passes the reply to toConnectionHealthSnapshot with a mode taken from
 * relayEnabled. The parser reads top-level keys first and then the nested relay object. Missing
 * text becomes an empty string or a default, and missing numbers become null.
 */
package com.obtabex.android

import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONObject

suspend fun fetchConnectionHealth(
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): ConnectionHealthSnapshot {
    val clientApis = androidClientApis(
        client,
        baseUrl,
        relayEnabled,
        relayResponses,
        webSocket,
        targetBaseId,
        uiContext
    )
    // The mode is "relay" or "direct" depending on relayEnabled, and a null targetBaseId is stored
    // as an empty string.
    return clientApis.health.get().toConnectionHealthSnapshot(
        mode = if (relayEnabled) "relay" else "direct",
        targetBaseId = targetBaseId.orEmpty()
    )
}

fun JSONObject.toConnectionHealthSnapshot(
    mode: String,
    targetBaseId: String = ""
): ConnectionHealthSnapshot {
    // A missing relay or agents object is replaced by an empty one, so the lookups below return
    // defaults instead of failing.
    val relay = optJSONObject("relay") ?: JSONObject()
    val agents = optJSONObject("agents") ?: JSONObject()
    // A missing or blank status becomes "UNAVAILABLE", which the snapshot's healthy check treats
    // as not ok.
    val status = optString("status").ifBlank { "UNAVAILABLE" }
    // A top-level transport wins over relay.transport, and an empty string results when both are
    // blank.
    val transport = firstNonBlank(optString("transport"), relay.optString("transport"))
    return ConnectionHealthSnapshot(
        mode = mode.ifBlank { "direct" },
        status = status,
        service = optString("service").ifBlank { "Base" },
        transport = transport,
        version = firstNonBlank(optString("version"), optString("baseApiVersion"), optString("apiVersion")),
        time = optString("time"),
        relayConnected = when {
            // An explicit relay.connected value wins. Otherwise relay mode with status "OK" (any
            // case) counts as connected, and every other case stays null for unknown.
            relay.has("connected") -> relay.optBoolean("connected")
            mode.equals("relay", ignoreCase = true) && status.equals("ok", ignoreCase = true) -> true
            else -> null
        },
        relayRoom = firstNonBlank(optString("room"), relay.optString("room")),
        relayDeviceId = firstNonBlank(optString("deviceId"), relay.optString("deviceId")),
        targetBaseId = targetBaseId,
        pendingRelayRequests = relay.optNullableInt("pendingRelayRequests"),
        requestQueueSize = relay.optNullableInt("requestQueueSize"),
        highPriorityRequestQueueSize = relay.optNullableInt("highPriorityRequestQueueSize"),
        requestTimeoutMillis = relay.optNullableLong("requestTimeoutMillis"),
        agentsStatus = firstNonBlank(agents.optString("status"), agents.optString("state"))
    )
}

// Returns the first value that is not blank, or an empty string when all are blank.
private fun firstNonBlank(vararg values: String): String {
    return values.firstOrNull { it.isNotBlank() } ?: ""
}

private fun JSONObject.optNullableInt(key: String): Int? {
    // The value is null when the key is absent or JSON null, since optInt alone would report 0 and
    // hide the difference.
    return if (has(key) && !isNull(key)) optInt(key) else null
}

private fun JSONObject.optNullableLong(key: String): Long? {
    return if (has(key) && !isNull(key)) optLong(key) else null
}
