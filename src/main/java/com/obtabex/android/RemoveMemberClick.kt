/*
 * Click handler that passes its captured member unchanged to the remove callback.
 */
package com.obtabex.android

internal class RemoveMemberClick(
    private val onRemoveMember: (RelayMember) -> Unit,
    private val member: RelayMember,
) : () -> Unit {
    override fun invoke() {
        onRemoveMember(member)
    }
}
