/*
 * Declares the version values the Android client reports and sends them two ways: as a JSON
 * declaration body and as headers on an OkHttp request builder. Small helpers support responses
 * the client cannot use. Two checks list which required keys are absent, null or blank. One
 * derives a repeatable record id from the source JSON text. Two build the message and panel state
 * that mark a resource as unavailable.
 */
package com.obtabex.android

import okhttp3.Request
import org.json.JSONObject

const val ANDROID_CLIENT_KIND = "android"
const val ANDROID_MIN_BASE_API_VERSION = "0.2.0"
const val ANDROID_MIN_EXTENSION_PLATFORM_VERSION = "1.0"
const val ANDROID_HOST_API_VERSION = "1.0"
const val ANDROID_COMPONENT_MANIFEST_SCHEMA = "grab-ai.component.v1"

const val API_UNAVAILABLE_STATUS = "UNAVAILABLE"

/**
 * The JSON body and the request headers carry the same client kind and minimum versions. The
 * client version literal is written separately in each, so both places need the same edit.
 */
fun androidApiCompatibilityDeclaration(): JSONObject =
    JSONObject()
        .put("client", ANDROID_CLIENT_KIND)
        .put("clientVersion", "0.3.0")
        .put("minBaseApiVersion", ANDROID_MIN_BASE_API_VERSION)
        .put("minExtensionPlatformVersion", ANDROID_MIN_EXTENSION_PLATFORM_VERSION)
        .put("hostApiVersion", ANDROID_HOST_API_VERSION)
        .put("componentManifestSchema", ANDROID_COMPONENT_MANIFEST_SCHEMA)
        .put("panelStateSchema", "grab-ai.windows-client.panel-state.v1")
        .put("relayRequestType", "relay.request")

/**
 * OkHttp's header() replaces any earlier value with the same name, so calling this twice on one
 * builder does not duplicate headers.
 */
fun Request.Builder.addAndroidCompatibilityHeaders(): Request.Builder =
    header("X-Grab-AI-Client", ANDROID_CLIENT_KIND)
        .header("X-Grab-AI-Client-Version", "0.3.0")
        .header("X-Grab-AI-Min-Base-Api-Version", ANDROID_MIN_BASE_API_VERSION)
        .header("X-Grab-AI-Min-Extension-Platform-Version", ANDROID_MIN_EXTENSION_PLATFORM_VERSION)
        .header("X-Grab-AI-Host-Api-Version", ANDROID_HOST_API_VERSION)

/**
 * A field counts as missing when it is absent, JSON null, or only whitespace. optString turns
 * numbers into text, so a value of 0 counts as present. Example: {"id":" ","name":"a"} checked for
 * ("id","name") gives ["id"].
 */
fun missingRequiredStringFields(json: JSONObject, vararg names: String): List<String> =
    names.filter { field ->
        val value = if (json.has(field) && !json.isNull(field)) json.optString(field) else ""
        value.trim().isBlank()
    }

/**
 * Unlike missingRequiredStringFields, an empty or blank string counts as present here.
 */
fun JSONObject.missingRequiredFields(vararg names: String): List<String> =
    names.filter { field -> !has(field) || isNull(field) }

/**
 * The same JSON text always gives the same id, so re-rendering one unavailable record keeps its
 * id. The hash is written in hex, padded with leading zeros and cut to eight characters.
 */
fun unavailableRecordId(prefix: String, source: JSONObject): String =
    "unavailable-$prefix-${Math.abs(source.toString().hashCode()).toString(16).padStart(8, '0').take(8)}"

fun unavailableBaseResponseState(resource: String, missingFields: List<String>): JSONObject =
    panelStandardState(
        code = "unavailable",
        message = unavailableBaseResponseMessage(resource, missingFields),
        source = "base",
    )

fun unavailableBaseResponseMessage(resource: String, missingFields: List<String>): String {
    // Blank names are dropped, so an empty list gives "jobs unavailable", while ["id","name"]
    // gives "jobs unavailable: missing id, name".
    val missing = missingFields.filter { it.isNotBlank() }.joinToString(", ")
    return if (missing.isBlank()) "$resource unavailable" else "$resource unavailable: missing $missing"
}
