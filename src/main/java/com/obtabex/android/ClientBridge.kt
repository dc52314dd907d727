/*
 * Builds the Android client API by wrapping an AndroidClientHostBridge around the given HTTP
 * client, relay settings, socket and UI context. It also supplies helpers for the bridge: checking
 * request paths, building query strings and turning any value into a JSON request body.
 */
package com.obtabex.android

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import okhttp3.OkHttpClient
import okhttp3.WebSocket

import org.json.JSONArray
import org.json.JSONObject

fun androidClientApis(
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    initialUiContext: JSONObject = androidUiContext(),
    panelLayoutController: ExtensionPanelLayoutController? = null
): ClientApis =
    ClientApis(
        AndroidClientHostBridge(
            client = client,
            baseUrl = baseUrl,
            relayEnabled = relayEnabled,
            relayResponses = relayResponses,
            webSocket = webSocket,
            targetBaseId = targetBaseId,
            initialUiContext = initialUiContext,
            panelLayoutController = panelLayoutController
        )
    )

/**
 * Trims the path, then accepts only "/api" or paths under "/api/". For example, " /api/users "
 * returns "/api/users", while "/apix" or "/v1/api/x" throws IOException.
 */
fun validatePublicApiPath(path: String): String {
    val trimmed = path.trim()
    if (!trimmed.startsWith("/api/") && trimmed != "/api") {
        throw IOException("Host Bridge only allows public /api/** paths")
    }
    // A scheme separator or backslash is rejected even under "/api/", so the result stays a
    // relative path.
    if (trimmed.contains("://") || trimmed.contains('\\')) {
        throw IOException("Host Bridge path must be relative")
    }
    return trimmed
}

// Appends name/value pairs as a query string, skipping pairs whose value is blank.
fun queryPath(path: String, vararg nameValuePairs: String): String {
    val pairs =
        buildList {
            var index = 0
            // A trailing name with no value after it is ignored.
            while (index + 1 < nameValuePairs.size) {
                val name = nameValuePairs[index]
                val value = nameValuePairs[index + 1].trim()
                if (value.isNotBlank()) add("$name=${pathSegmentEncode(value)}")
                index += 2
            }
        }
    return if (pairs.isEmpty()) path else "$path?${pairs.joinToString("&")}"
}

/**
 * An array is wrapped under "items" so callers always get an object, and null or any other type
 * becomes an empty object.
 */
internal fun Any?.toBridgeJsonBody(): JSONObject =
    when (this) {
        is JSONObject -> this
        is JSONArray -> JSONObject().put("items", this)
        is String -> this.toJsonObjectOrArrayBody()
        else -> JSONObject()
    }

/**
 * The serialize-and-parse round trip builds a separate object, so edits to the result leave the
 * receiver unchanged.
 */
internal fun JSONObject.copyJson(): JSONObject =
    JSONObject(this.toString())
