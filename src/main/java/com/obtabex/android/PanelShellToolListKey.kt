package com.obtabex.android

// Maps a list index to the key of the item at that index.
class PanelShellToolListKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items; the key comes from the item at that position.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
