/*
 * Maps a lazy-list index to that conversation entry's list key.
 */
package com.obtabex.android

internal class WorkspacePaneEntryKey(
    private val key: (SessionConversationEntryData) -> Any,
    private val items: List<SessionConversationEntryData>,
) : Function1<Int, Any> by { key(items[it]) }
