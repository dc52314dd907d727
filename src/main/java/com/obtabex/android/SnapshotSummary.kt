package com.obtabex.android

/**
 * Private to this file; pairs a message with its snapshot rows.
 */
private data class SnapshotSummary(val message: String, val rows: List<ExtensionPanelSnapshotRow>)
