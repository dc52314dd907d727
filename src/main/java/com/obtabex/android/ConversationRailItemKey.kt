/*
 * Maps a lazy-list index to the key of the session at that index.
 */
package com.obtabex.android

internal class ConversationRailItemKey(
  private val key: (SessionRecord) -> Any,
  private val items: List<SessionRecord>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
