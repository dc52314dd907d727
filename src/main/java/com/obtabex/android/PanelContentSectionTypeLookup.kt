package com.obtabex.android

// Maps a lazy list index to the content type of the item at that index.
internal class PanelContentSectionTypeLookup(
    private val contentType: (ExtensionPanelContentAction) -> Any?,
    private val items: List<ExtensionPanelContentAction>
) : (Int) -> Any? {
    /**
     * The index must be within items, like the key lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
