/*
 * Holds a panel's runtime status and content. renderable is true when a content document exists or
 * snapshot rows are present.
 */
package com.obtabex.android

import org.json.JSONObject

data class ExtensionPanelRuntimeState(
    val panelId: String,
    val status: String,
    val message: String,
    val contentDocument: ExtensionPanelContentDocument?,
    val snapshotRows: List<ExtensionPanelSnapshotRow>,
    val standardState: JSONObject
) {
    val renderable: Boolean = contentDocument != null || snapshotRows.isNotEmpty()
}
