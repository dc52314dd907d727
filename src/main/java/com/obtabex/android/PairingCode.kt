/*
 * Carries the relay, room, base and token fields of a pairing, without admin or online flags.
 */
package com.obtabex.android

data class PairingCode(
    val relayUrl: String,
    val roomId: String,
    val baseDeviceId: String,
    val baseName: String,
    val pairToken: String
)
