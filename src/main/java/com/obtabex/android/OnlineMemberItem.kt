/*
 * Renders one entry of the online-member lazy list. For the given index it looks up the member and
 * works out whether it is the selected agent and whether it is this device. It passes both flags,
 * plus admin and busy state, to OnlineMemberChip with select and remove click handlers.
 */
package com.obtabex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class OnlineMemberItem(
    private val items: List<RelayMember>,
    private val copy: UiCopy,
    private val selectedAgentId: String?,
    private val selfDeviceId: String,
    private val selfAdmin: Boolean,
    private val busy: Boolean,
    private val onSelectAgent: (String?) -> Unit,
    private val onRemoveMember: (RelayMember) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val member = items[index]
        // Only agents can be selected, so a non-agent whose deviceId equals selectedAgentId stays
        // unselected.
        val selected = member.isAgent && member.deviceId == selectedAgentId
        val isSelf = member.isSelfDevice(selfDeviceId)
        OnlineMemberChip(
            copy = copy,
            member = member,
            selected = selected,
            isSelf = isSelf,
            selfAdmin = selfAdmin,
            busy = busy,
            onSelect = SelectAgentClick(member, onSelectAgent),
            onRemove = RemoveMemberClick(onRemoveMember, member),
        )
    }
}
