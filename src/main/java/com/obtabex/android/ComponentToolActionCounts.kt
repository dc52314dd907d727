/*
 * Groups counts of component tool actions by category and derives one total from them.
 */
package com.obtabex.android

internal data class ComponentToolActionCounts(
    val permissionDecisionActions: Int,
    val credentialDecisionActions: Int,
    val auditRows: Int,
    val lifecycleActions: Int,
    val remoteActions: Int
) {
    /**
     * Computed once at construction and leaves out auditRows, so arguments 1, 2, 5, 3, 4 give 10.
     */
    val totalActions: Int = permissionDecisionActions + credentialDecisionActions + lifecycleActions + remoteActions
}
