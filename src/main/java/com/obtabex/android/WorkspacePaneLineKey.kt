/*
 * Maps a lazy-list index to that text line's list key.
 */
package com.obtabex.android

internal class WorkspacePaneLineKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> by { key(items[it]) }
