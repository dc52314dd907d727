/*
 * Maps a lazy-list index to that theme mode's list key.
 */
package com.obtabex.android

internal class ThemeModeItemKey(
    private val key: (GrabAiThemeMode) -> Any,
    private val items: List<GrabAiThemeMode>,
) : Function1<Int, Any> by { key(items[it]) }
