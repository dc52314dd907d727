/*
 * Renders the conversation entry at a lazy-list index. It hands the entry to
 * SessionConversationEntry together with the shared copy, the font size and the user and assistant
 * message colours.
 */
package com.obtabex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class WorkspacePaneEntryContent(
    private val items: List<SessionConversationEntryData>,
    private val copy: UiCopy,
    private val messageFontSizeSp: Float,
    private val userMessageColor: Color,
    private val assistantMessageColor: Color,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val entry = items[index]
        SessionConversationEntry(
            entry,
            copy,
            messageFontSizeSp,
            userMessageColor,
            assistantMessageColor,
        )
    }
}
