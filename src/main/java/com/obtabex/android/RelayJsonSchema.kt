/*
 * Checks a JSONObject against an optional expected type and a field list, collecting readable
 * error strings rather than stopping at the first problem. validateAll applies validate to each
 * array element and tags every message with that element's index.
 */
package com.obtabex.android

import org.json.JSONArray
import org.json.JSONObject

data class RelayJsonSchema(
    val name: String,
    val type: String?,
    val fields: List<RelayJsonField>,
) {
    fun validate(json: JSONObject): List<String> {
        val errors = mutableListOf<String>()
        if (type != null && json.optString("type") != type) {
            errors += "$name.type expected $type but was ${json.optString("type")}"
        }
        for (field in fields) {
            // An optional field is skipped only when absent; if it is present but null, it falls
            // through and is reported as required.
            if (!field.required && !json.has(field.name)) continue
            if (!json.has(field.name) || json.isNull(field.name)) {
                errors += "$name.${field.name} is required"
                continue
            }
            if (!json.opt(field.name).matchesKind(field.kind)) {
                errors += "$name.${field.name} must be ${field.kind}"
            }
        }
        return errors
    }

    fun validateAll(array: JSONArray): List<String> {
        val errors = mutableListOf<String>()
        if (array.length() == 0) {
            errors += "$name array is empty"
        }
        for (index in 0 until array.length()) {
            val value = array.optJSONObject(index)
            if (value == null) {
                errors += "$name[$index] must be object"
            } else {
                // Example: a member missing deviceId at index 2 yields
                // "relay.presence.members[].deviceId is required at index 2".
                errors += validate(value).map { "$it at index $index" }
            }
        }
        return errors
    }
}
