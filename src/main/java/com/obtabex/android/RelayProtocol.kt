/*
 * Shared relay protocol values: message type strings, refresh and follow-up intervals in
 * milliseconds, a websocket ping interval in seconds, and a check that a parsed JSON value has an
 * expected RelayJsonKind.
 */
package com.obtabex.android

import org.json.JSONArray
import org.json.JSONObject

internal const val RELAY_ROOM_SUMMARY_REFRESH_MS = 10_000L
internal const val RELAY_WEBSOCKET_PING_INTERVAL_SECONDS = 60L
internal const val RELAY_TYPE_PRESENCE = "relay.presence"
internal const val RELAY_TYPE_REQUEST = "relay.request"
internal const val RELAY_TYPE_RESPONSE = "relay.response"
internal const val RELAY_TYPE_SESSION_ERROR = "session.error"
internal const val RELAY_TYPE_SESSION_TRANSCRIPT = "session.transcript"
internal const val RELAY_TYPE_COMPONENT_PERMISSION_RUNTIME = "grab-ai.component.permission-runtime.v1"
internal const val RELAY_TYPE_COMPONENT_PERMISSION_CHANGED = "component.permission.changed"
internal const val SESSION_TRANSCRIPT_LIST_REFRESH_MS = 900L
internal const val SESSION_TRANSCRIPT_FALLBACK_REFRESH_MS = 10_000L
internal const val SESSION_TRANSCRIPT_DIRTY_REFRESH_MS = 450L
internal val SESSION_TRANSCRIPT_INPUT_FOLLOW_UP_DELAYS_MS = listOf(500L, 1_000L, 2_000L, 3_500L)
/**
 * INT accepts Long as well as Int, because org.json yields whichever type fits the number; ANY
 * rejects only Kotlin null, so the JSONObject.NULL sentinel still matches.
 */
internal fun Any?.matchesKind(kind: RelayJsonKind): Boolean {
    return when (kind) {
        RelayJsonKind.STRING -> this is String
        RelayJsonKind.INT -> this is Int || this is Long
        RelayJsonKind.BOOLEAN -> this is Boolean
        RelayJsonKind.OBJECT -> this is JSONObject
        RelayJsonKind.ARRAY -> this is JSONArray
        RelayJsonKind.OBJECT_OR_ARRAY -> this is JSONObject || this is JSONArray
        RelayJsonKind.ANY -> this != null
    }
}
