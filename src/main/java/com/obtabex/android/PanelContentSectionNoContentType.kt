package com.obtabex.android

/**
 * Always returns null, so no section item gets an explicit content type.
 */
internal val PanelContentSectionNoContentType: (ExtensionPanelContentAction) -> Any? =
    { null }
