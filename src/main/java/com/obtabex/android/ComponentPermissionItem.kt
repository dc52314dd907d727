/*
 * Immutable value holding one permission entry's labels, risk, source, authorization, usage count
 * and denial reason.
 */
package com.obtabex.android

data class ComponentPermissionItem(
    val permission: String,
    val displayName: String,
    val description: String,
    val riskLevel: String,
    val source: String,
    val authorization: String,
    val recentUsageCount: Int,
    val lastUsedAt: String,
    val deniedReason: String
)
