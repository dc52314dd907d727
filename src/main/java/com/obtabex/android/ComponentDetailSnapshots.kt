/*
 * Bundles a component's raw JSON manifest, its permission and credential views, and an audit
 * result that may be null alongside an error string.
 */
package com.obtabex.android

import org.json.JSONObject

data class ComponentDetailSnapshots(
    val manifest: JSONObject,
    val permissions: ComponentPermissionsView,
    val credentials: ComponentCredentialsView,
    val audit: ComponentAuditQuery?,
    val auditError: String,
)
