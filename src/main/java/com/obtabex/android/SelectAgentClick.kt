/*
 * Click handler that selects the member's deviceId only when it is an online agent; otherwise the
 * click does nothing.
 */
package com.obtabex.android

internal class SelectAgentClick(
    private val member: RelayMember,
    private val onSelectAgent: (String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (member.isAgent && member.online) {
            onSelectAgent(member.deviceId)
        }
    }
}
