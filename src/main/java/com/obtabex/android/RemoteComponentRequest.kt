/*
 * Pairs a method and path with an optional JSON body that may be null.
 */
package com.obtabex.android

import org.json.JSONObject

data class RemoteComponentRequest(
    val method: String,
    val path: String,
    val body: JSONObject?
)
