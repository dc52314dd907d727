/*
 * Holds a relay room's base device identity and online status.
 */
package com.obtabex.android

data class RelayBaseStatus(
    val roomId: String,
    val baseDeviceId: String,
    val baseName: String,
    val baseOnline: Boolean,
    val staleReason: String,
    val statusSource: String,
)
