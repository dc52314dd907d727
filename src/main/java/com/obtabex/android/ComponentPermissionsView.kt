/*
 * Immutable per-component view that repeats the summary's fields alongside the full
 * ComponentPermissionItem list and two string-keyed count maps.
 */
package com.obtabex.android

data class ComponentPermissionsView(
    val componentId: String,
    val schema: String,
    val declared: Boolean,
    val authorization: String,
    val defaultDecision: String,
    val items: List<ComponentPermissionItem>,
    val riskLevels: Map<String, Int>,
    val authorizationSummary: Map<String, Int>,
    val recentUsageCount: Int
)
