/*
 * Draws one component row for a lazy-list index, marking it selected when its id equals
 * selectedComponentId, which never matches when that id is null.
 */
package com.obtabex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ComponentsPaneItemContent(
  private val items: List<ComponentRecord>,
  private val copy: UiCopy,
  private val selectedComponentId: String?,
  private val onSelectComponent: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val item = items[index]
    val itemSelected = item.componentId == selectedComponentId
    // Remembered against the callback and the item, so the row keeps the same lambda across
    // recompositions until one of them changes.
    val onSelectAction = remember(onSelectComponent, item) { { onSelectComponent(item.componentId) } }
    ComponentItem(copy, item, itemSelected, onSelectAction)
  }
}
