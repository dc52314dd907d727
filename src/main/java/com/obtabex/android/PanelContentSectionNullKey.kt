package com.obtabex.android

/**
 * Always returns null, so no section item gets an explicit key.
 */
private val PanelContentSectionNullKey: (ExtensionPanelContentAction) -> Any? =
    { null }
