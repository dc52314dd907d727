/*
 * One member entry as described by presence data.
 */
package com.obtabex.android

data class RelayMember(
    val sessionId: String,
    val deviceId: String,
    val deviceName: String,
    val role: String,
    val roomRole: String,
    val appRole: String,
    val admin: Boolean,
    val online: Boolean
) {
    /**
     * Either role field counts, case-insensitively, so "BASE" in roomRole alone is enough.
     */
    val isAgent: Boolean get() = role.equals("base", true) || roomRole.equals("base", true)
}
