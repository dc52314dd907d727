package com.obtabex.android

/**
 * Pairs a message with its snapshot rows.
 */
internal data class SnapshotSummary(val message: String, val rows: List<ExtensionPanelSnapshotRow>)
