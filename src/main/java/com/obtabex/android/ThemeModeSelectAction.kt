/*
 * Binds one theme mode to the select callback as a no-argument click action.
 */
package com.obtabex.android

internal class ThemeModeSelectAction(
    private val onSelect: (GrabAiThemeMode) -> Unit,
    private val mode: GrabAiThemeMode,
) : Function0<Unit> by {
    onSelect(mode)
}
