/*
 * Renders one item of a lazy tool list by looking up the panel state at the given index and
 * showing its launcher chip. The chip is marked selected when its panelId equals selectedPanelId,
 * and the select, open and close callbacks are passed through.
 */
package com.obtabex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders one launcher chip per panel in the tool list.
class PanelShellToolListItemContent(
    private val items: List<MobilePanelShellState>,
    private val copy: UiCopy,
    private val selectedPanelId: String?,
    private val onSelectPanel: (MobilePanelShellState) -> Unit,
    private val onOpenPanel: (MobilePanelShellState) -> Unit,
    private val onClosePanel: (MobilePanelShellState) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val state = items[index]
        MobilePanelLauncherChip(
            copy,
            state,
            state.panelId == selectedPanelId,
            onSelectPanel,
            onOpenPanel,
            onClosePanel,
        )
    }
}
