package com.obtabex.android

/**
 * Maps every mode to null, so no content type is supplied.
 */
internal class ThemeModeNoContentType : Function1<GrabAiThemeMode, Void?> by {
    null
}
