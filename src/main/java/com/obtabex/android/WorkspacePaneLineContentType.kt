/*
 * Maps a lazy-list index to that text line's content type.
 */
package com.obtabex.android

internal class WorkspacePaneLineContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> by { contentType(items[it]) }
