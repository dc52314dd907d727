/*
 * Immutable value holding one session's workspace, CLI, agent and status details. The five
 * trailing fields have defaults, so callers may omit them.
 */
package com.obtabex.android

data class SessionRecord(
    val id: String,
    val name: String,
    val workspaceId: String,
    val workspacePath: String,
    val cli: String,
    val outputMode: String,
    val status: String,
    val agentId: String,
    val agentName: String,
    val windowTitle: String,
    val transcriptPath: String,
    val createdAt: String,
    val retainedWorkspace: Boolean = false,
    val restartIntervalMinutes: Int = 0,
    val baseOnline: Boolean = true,
    val sessionAgentOnline: Boolean = true,
    val staleReason: String = ""
)
