/*
 * Gathers a component's credential state: whether it declared any, its declarations and
 * delegations, and a map from string keys to integer counts.
 */
package com.obtabex.android

data class ComponentCredentialsView(
    val componentId: String,
    val schema: String,
    val declared: Boolean,
    val authorization: String,
    val defaultDecision: String,
    val declarations: List<ComponentCredentialDeclaration>,
    val delegations: List<ComponentCredentialDelegation>,
    val authorizationSummary: Map<String, Int>,
    val recentUsageCount: Int,
)
