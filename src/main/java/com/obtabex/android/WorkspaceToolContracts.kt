/*
 * Builds the short summary strings and action counts that the workspace tool panels show for files
 * and components. Each function takes nullable records or scope strings and falls back to an empty
 * string or zero when nothing is loaded. Most summaries drop blank parts before joining, so
 * missing fields leave no stray separators. The scope strings pick the branch: "base" for files
 * and "remote" for components, with any other value taking the other path.
 */
package com.obtabex.android

internal const val COMPONENT_LIFECYCLE_ACTION_COUNT: Int = 9

internal const val REMOTE_COMPONENT_ACTION_COUNT: Int = 2

/**
 * Any scope other than "base", including blank or unknown values, is labelled as session files.
 */
internal fun fileToolValue(
    copy: UiCopy,
    fileScope: String,
    fileCount: Int,
): String =
    "${if (fileScope == "base") copy.baseFiles else copy.sessionFiles} / $fileCount"

internal fun fileToolStatus(
    copy: UiCopy,
    uploadProgressText: String,
    fileActionText: String,
    downloadRetryFile: WorkspaceFile?,
): String =
    fileActionText.ifBlank { uploadProgressText }.ifBlank {
        // Action text wins over upload progress, and a pending retry file shows only when both are
        // blank.
        downloadRetryFile?.let { "${copy.retryDownload}: ${it.originalName}" }.orEmpty()
    }

internal fun componentToolSelectedSummary(
    copy: UiCopy,
    componentScope: String,
    detail: ComponentRecord?,
    remoteDetail: RemoteComponentRecord?,
): String {
    // The remote scope reads only remoteDetail and the local scope reads only detail, so a record
    // for the other scope is ignored. For example, a blank display name, id "x" and blank version
    // give "x".
    if (componentScope == "remote") {
        return remoteDetail?.let { remote ->
            listOf(
                remote.displayName.ifBlank { remote.componentId },
                remote.latestVersion,
            ).filter { it.isNotBlank() }.joinToString(" / ")
        }.orEmpty()
    }

    return detail?.let { component ->
        listOf(
            component.displayName.ifBlank { component.componentId },
            componentStatusLabel(copy, component),
        ).filter { it.isNotBlank() }.joinToString(" / ")
    }.orEmpty()
}

internal fun componentToolStatus(
    copy: UiCopy,
    componentScope: String,
    remoteSearchQuery: String,
    statusText: String,
): String =
    listOf(
        statusText,
        if (componentScope == "remote" && remoteSearchQuery.isNotBlank()) {
            "${copy.remoteSearch}: $remoteSearchQuery"
        } else {
            ""
        },
    ).filter { it.isNotBlank() }.joinToString(" | ")

internal fun componentPermissionsSectionSummary(permissions: ComponentPermissionsView?): String =
    permissions?.let {
        // For example, authorization "user", three items and decision "deny" give "user | 3 |
        // default: deny".
        listOf(
            it.authorization,
            permissions.items.size.toString(),
            defaultDecisionLabel(it),
        ).filter { value -> value.isNotBlank() }.joinToString(" | ")
    }.orEmpty()

internal fun componentCredentialsSectionSummary(credentials: ComponentCredentialsView?): String =
    credentials?.let {
        // The middle part is declarations over delegations, for example "1/2".
        listOf(
            it.authorization,
            "${it.declarations.size}/${it.delegations.size}",
            defaultDecisionLabel(it),
        ).filter { value -> value.isNotBlank() }.joinToString(" | ")
    }.orEmpty()

internal fun componentAuditSectionSummary(audit: ComponentAuditQuery?): String =
    audit?.let { "${it.returned}/${it.total}" }.orEmpty()

internal fun componentToolActionCounts(
    detail: ComponentRecord?,
    remoteDetail: RemoteComponentRecord?,
    permissions: ComponentPermissionsView?,
    credentials: ComponentCredentialsView?,
    audit: ComponentAuditQuery?,
): ComponentToolActionCounts =
    ComponentToolActionCounts(
        permissionDecisionActions = (permissions?.items ?: emptyList()).size * 2,
        // Two actions per delegation plus two for the declaration itself.
        credentialDecisionActions = credentials
            ?.takeIf { it.declared || it.delegations.isNotEmpty() }
            ?.let { it.delegations.size * 2 + 2 }
            ?: 0,
        auditRows = (audit?.events ?: emptyList()).size,
        lifecycleActions = if (detail == null) 0 else COMPONENT_LIFECYCLE_ACTION_COUNT,
        remoteActions = if (remoteDetail == null) 0 else REMOTE_COMPONENT_ACTION_COUNT,
    )

/**
 * Loaded, unloaded or missing package; a missing package wins over the loaded flag.
 */
internal fun componentStatusLabel(copy: UiCopy, component: ComponentRecord): String =
    when {
        // A component flagged both missing and loaded reads as missing.
        component.missing -> copy.missingPackage
        component.loaded -> copy.loaded
        else -> copy.unloaded
    }

/**
 * "deny" shows as "default: deny"; a blank decision gives "", which the section summaries drop.
 */
internal fun defaultDecisionLabel(permissions: ComponentPermissionsView): String =
    defaultDecisionLabel(permissions.defaultDecision)

internal fun defaultDecisionLabel(credentials: ComponentCredentialsView): String =
    defaultDecisionLabel(credentials.defaultDecision)

private fun defaultDecisionLabel(decision: String): String =
    decision.trim().takeIf { it.isNotBlank() }?.let { "default: $it" }.orEmpty()
