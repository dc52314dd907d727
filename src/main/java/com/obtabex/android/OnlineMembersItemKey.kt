/*
 * Maps a lazy-list index to its member and returns its key.
 */
package com.obtabex.android

internal class OnlineMembersItemKey(
    private val key: (Any?) -> Any,
    private val items: List<RelayMember>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
