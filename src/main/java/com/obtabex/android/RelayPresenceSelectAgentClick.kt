/*
 * Click handler that passes the member's deviceId to onSelectAgent, with no agent or online check.
 */
package com.obtabex.android

internal class RelayPresenceSelectAgentClick(
    private val onSelectAgent: (String?) -> Unit,
    private val member: RelayMember,
) : () -> Unit {
    override fun invoke() {
        onSelectAgent(member.deviceId)
    }
}
