/*
 * Maps a lazy-list index to the content type of the session at that index; an index outside items
 * throws.
 */
package com.obtabex.android

internal class ConversationRailContentType(
  private val contentType: (SessionRecord) -> Any?,
  private val items: List<SessionRecord>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
