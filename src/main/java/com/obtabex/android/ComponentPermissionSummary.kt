/*
 * Immutable roll-up of a component's permission state, with a string-to-count map of risk levels.
 */
package com.obtabex.android

data class ComponentPermissionSummary(
    val declared: Boolean,
    val authorization: String,
    val defaultDecision: String,
    val itemCount: Int,
    val riskLevels: Map<String, Int>
)
