/*
 * Holds the outcome of one panel action: status, message, content, rows, standard state and the
 * invoked method's name.
 */
package com.obtabex.android

import org.json.JSONObject

data class ExtensionPanelActionResult(
    val panelId: String,
    val actionId: String,
    val status: String,
    val message: String,
    val contentDocument: ExtensionPanelContentDocument?,
    val snapshotRows: List<ExtensionPanelSnapshotRow>,
    val standardState: JSONObject,
    val invokedMethod: String
) {
    /**
     * invokeAction sets status "mounted" on every call that does not throw, so an empty render
     * shows only in standardState.
     */
    val success: Boolean
        get() = status == "mounted"
}
