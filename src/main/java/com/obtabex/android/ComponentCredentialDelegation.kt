/*
 * Describes one credential delegation; every field is text except the integer recent usage count.
 */
package com.obtabex.android

data class ComponentCredentialDelegation(
    val credentialRef: String,
    val kind: String,
    val authorization: String,
    val reason: String,
    val updatedAt: String,
    val recentUsageCount: Int,
)
