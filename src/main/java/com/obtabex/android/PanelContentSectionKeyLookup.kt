package com.obtabex.android

// Maps a lazy list index to the key of the item at that index.
private class PanelContentSectionKeyLookup(
    private val key: (ExtensionPanelContentAction) -> Any?,
    private val items: List<ExtensionPanelContentAction>
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
