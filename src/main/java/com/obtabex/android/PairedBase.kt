/*
 * Holds a stored pairing with a base device, plus admin and online flags.
 */
package com.obtabex.android

data class PairedBase(
    val relayUrl: String,
    val roomId: String,
    val baseDeviceId: String,
    val baseName: String,
    val pairToken: String,
    val admin: Boolean,
    val online: Boolean = false
)
