/*
 * Maps a lazy-list index to its Long item and returns that item's content type.
 */
package com.obtabex.android

private class FontSettingsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Long>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
