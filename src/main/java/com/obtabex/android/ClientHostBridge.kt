/*
 * Defines the host bridge contract: a suspending request by method and path with an optional JSON
 * body, a handler registration that returns a function, and an Android UI context by default.
 */
package com.obtabex.android

import org.json.JSONObject

interface ClientHostBridge {
    suspend fun invoke(
        method: String,
        path: String,
        body: JSONObject? = null
    ): JSONObject

    fun onEvent(handler: (JSONObject) -> Unit): () -> Unit

    fun uiContext(): JSONObject =
        androidUiContext()
}
