/*
 * Holds one page of audit events for a component, together with its limit, offset, total, returned
 * and next-offset counters.
 */
package com.obtabex.android

data class ComponentAuditQuery(
    val componentId: String,
    val schema: String,
    val limit: Int,
    val offset: Int,
    val total: Int,
    val returned: Int,
    val nextOffset: Int,
    val events: List<ComponentAuditEvent>
)
