/*
 * Describes one lifecycle call as a method string, a path and an optional JSON body.
 */
package com.obtabex.android

import org.json.JSONObject

data class ComponentLifecycleRequest(
    val method: String,
    val path: String,
    val body: JSONObject?,
)
