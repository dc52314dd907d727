/*
 * Holds one component audit record as immutable values. It records who acted and from which
 * device, on which component, panel and path, the decision and status reached, and the identifiers
 * and timestamps linking it to related events.
 */
package com.obtabex.android

data class ComponentAuditEvent(
    val schema: String,
    val source: String,
    val sourceSchema: String,
    val eventId: String,
    val timestamp: String,
    val recordedAt: String,
    val correlationId: String,
    val decision: String,
    val status: Int,
    val operation: String,
    val permission: String,
    val componentId: String,
    val panelId: String,
    val actorRole: String,
    val actorType: String,
    val actorId: String,
    val actorName: String,
    val sourceDeviceId: String,
    val path: String,
    val credentialRef: String
)
