/*
 * Renders the action button at a given lazy list index, enabled only when the section allows
 * actions and the action itself is enabled, and sends the action's id with the current values on
 * click.
 */
package com.obtabex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PanelContentSectionItemContent(
    private val items: List<ExtensionPanelContentAction>,
    private val actionsEnabled: Boolean,
    private val onAction: (String, Map<String, String>) -> Unit,
    private val values: Map<String, String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val action = items[index]
        // Keyed on callback, action and values, so the click lambda is rebuilt only when one
        // changes; each click passes a fresh copy of values.
        val onClick: () -> Unit = remember(onAction, action, values) {
            { onAction(action.id, values.toMap()) }
        }
        PanelContentActionButton(
            action = action,
            enabled = actionsEnabled && action.enabled,
            onClick
        )
    }
}
