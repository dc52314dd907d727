package com.obtabex.android

/**
 * Maps every mode to null, so no key is supplied.
 */
internal class ThemeModeNoKey : Function1<GrabAiThemeMode, Void?> by {
    null
}
