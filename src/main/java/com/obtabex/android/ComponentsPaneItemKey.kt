/*
 * Maps a lazy-list index to the key of the component at that index.
 */
package com.obtabex.android

internal class ComponentsPaneItemKey(
  private val key: (ComponentRecord) -> Any,
  private val items: List<ComponentRecord>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
