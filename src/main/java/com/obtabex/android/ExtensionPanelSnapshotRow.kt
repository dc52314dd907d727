package com.obtabex.android

/**
 * One label and value pair read from a panel snapshot.
 */
data class ExtensionPanelSnapshotRow(val label: String, val value: String)
