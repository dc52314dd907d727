/*
 * Maps a lazy-list index to that theme mode's content type.
 */
package com.obtabex.android

internal class ThemeModeContentType(
    private val contentType: (GrabAiThemeMode) -> Any?,
    private val items: List<GrabAiThemeMode>,
) : Function1<Int, Any?> by { contentType(items[it]) }
