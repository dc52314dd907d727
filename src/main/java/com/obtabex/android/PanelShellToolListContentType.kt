package com.obtabex.android

// Maps a list index to the content type of the item at that index.
class PanelShellToolListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the content type comes from the item at that position.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
