/*
 * Holds one remote component's metadata as an immutable value: descriptive text, a version list, a
 * permission count with risk levels per key, signature and trust strings, and the artifact's
 * SHA-256, byte size and content type.
 */
package com.obtabex.android

data class RemoteComponentRecord(
    val componentId: String,
    val displayName: String,
    val summary: String,
    val publisher: String,
    val latestVersion: String,
    val versions: List<String>,
    val hostCompatibility: String,
    val permissionCount: Int,
    val permissionRiskLevels: Map<String, Int>,
    val signatureStatus: String,
    val trustDecision: String,
    val trustPolicy: String,
    val changelog: String,
    val artifactSha256: String,
    val artifactSizeBytes: Long,
    val artifactContentType: String
)
