/*
 * Maps a lazy-list index to the content type of the conversation entry at that position.
 */
package com.obtabex.android

internal class WorkspacePaneEntryContentType(
    private val contentType: (SessionConversationEntryData) -> Any?,
    private val items: List<SessionConversationEntryData>,
) : Function1<Int, Any?> by { contentType(items[it]) }
