/*
 * Outcome of a remote component action: staging and install flags, artifact digest and size,
 * verification and trust results.
 */
package com.obtabex.android

data class RemoteComponentActionResult(
    val componentId: String,
    val version: String,
    val staged: Boolean,
    val installed: Boolean,
    val artifactSha256: String,
    val artifactSizeBytes: Long,
    val verificationStatus: String,
    val trustDecision: String
)
