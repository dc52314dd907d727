/*
 * Describes the reporting device for diagnostics and turns its identity, naming, build fingerprint
 * and SDK level into a flat JSON object nested under the context's device section.
 */
package com.obtabex.android

import org.json.JSONObject

data class LocalDiagnosticDeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val manufacturer: String,
    val model: String,
    val brand: String,
    val sdkInt: Int,
    val fingerprint: String,
) {
    /**
     * Every string field passes through sanitizeDiagnosticText before being written, while sdkInt
     * goes in as an unaltered number.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("deviceId", deviceId.sanitizeDiagnosticText())
            .put("deviceName", deviceName.sanitizeDiagnosticText())
            .put("manufacturer", manufacturer.sanitizeDiagnosticText())
            .put("model", model.sanitizeDiagnosticText())
            .put("brand", brand.sanitizeDiagnosticText())
            .put("sdkInt", sdkInt)
            .put("fingerprint", fingerprint.sanitizeDiagnosticText())
}
