package com.obtabex.android

/**
 * Always returns null, so no section item gets an explicit key.
 */
internal val PanelContentSectionNullKey: (ExtensionPanelContentAction) -> Any? =
    { null }
