/*
 * Holds the app version plus device and connection details, and renders them as one JSON object
 * with app, device and connection sections.
 */
package com.obtabex.android

import org.json.JSONObject

data class LocalDiagnosticContext(
    val appVersion: String,
    val device: LocalDiagnosticDeviceInfo,
    val connection: LocalDiagnosticConnectionInfo,
) {
    /**
     * The client value is always "android"; the version string passes through
     * sanitizeDiagnosticText first.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("app", JSONObject().put("client", "android").put("versionName", appVersion.sanitizeDiagnosticText()))
            .put("device", device.toJson())
            .put("connection", connection.toJson())
}
