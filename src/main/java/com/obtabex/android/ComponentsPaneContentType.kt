/*
 * Maps a lazy-list index to the content type of the component at that index; an index outside
 * items throws.
 */
package com.obtabex.android

internal class ComponentsPaneContentType(
  private val contentType: (ComponentRecord) -> Any?,
  private val items: List<ComponentRecord>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
