/*
 * Immutable record of one component's identity, version, source, lifecycle state, status flags and
 * permission summary; the four manifest fields may be omitted and then take their defaults.
 */
package com.obtabex.android

data class ComponentRecord(
    val componentId: String,
    val displayName: String,
    val version: String,
    val source: String,
    val lifecycleState: String,
    val installed: Boolean,
    val loaded: Boolean,
    val missing: Boolean,
    val updateAvailable: Boolean,
    val permissions: ComponentPermissionSummary,
    val manifestSchema: String = "",
    val manifestPublisher: String = "",
    val manifestSummary: String = "",
    val manifestVersion: String = ""
)
