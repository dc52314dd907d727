/*
 * Renders one lazy-list row by reading the string at the requested position and showing it as a
 * system-spoken conversation entry, using the font size, colours and copy fixed at construction.
 */
package com.obtabex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shows each plain string of the workspace pane list as a system entry of the session conversation.
class WorkspacePaneItemContent(
    private val items: List<String>,
    private val copy: UiCopy,
    private val messageFontSizeSp: Float,
    private val userMessageColor: Color,
    private val assistantMessageColor: Color
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The index must lie within the items list, since List.get throws IndexOutOfBoundsException
     * otherwise.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every row is marked System whatever its text; both message colours are forwarded
        // unchanged.
        SessionConversationEntry(
            entry = SessionConversationEntryData(
                speaker = SessionSpeaker.System,
                text = items[index]
            ),
            copy = copy,
            messageFontSizeSp = messageFontSizeSp,
            userMessageColor = userMessageColor,
            assistantMessageColor = assistantMessageColor
        )
    }
}
