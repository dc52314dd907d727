/*
 * Holds a snapshot of the diagnostic connection and turns it into a JSON object, passing each text
 * field through a sanitizer before it is stored.
 */
package com.obtabex.android

import org.json.JSONException
import org.json.JSONObject

data class LocalDiagnosticConnectionInfo(
    val mode: String,
    val state: String,
    val baseUrl: String,
    val relayRoom: String,
    val selectedBaseId: String,
    val selectedBaseName: String,
    val targetBaseOnline: Boolean,
) {
    /**
     * baseUrl goes through sanitizeEndpoint instead of sanitizeDiagnosticText, and
     * targetBaseOnline is written as a plain boolean; JSONException is declared because
     * JSONObject.put can throw it.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("mode", mode.sanitizeDiagnosticText())
        .put("state", state.sanitizeDiagnosticText())
        .put("baseUrl", sanitizeEndpoint(baseUrl))
        .put("relayRoom", relayRoom.sanitizeDiagnosticText())
        .put("selectedBaseId", selectedBaseId.sanitizeDiagnosticText())
        .put("selectedBaseName", selectedBaseName.sanitizeDiagnosticText())
        .put("targetBaseOnline", targetBaseOnline)
}
