/*
 * Bundles a panel action's message with its optional content document and snapshot rows.
 */
package com.obtabex.android

internal data class PanelActionReadState(
    val message: String,
    val contentDocument: ExtensionPanelContentDocument?,
    val snapshotRows: List<ExtensionPanelSnapshotRow>
) {
    /**
     * True when a document exists or at least one snapshot row does; a message alone is not
     * renderable.
     */
    val renderable = contentDocument != null || snapshotRows.isNotEmpty()
}
