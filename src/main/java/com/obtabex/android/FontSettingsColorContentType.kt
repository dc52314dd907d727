/*
 * Turns a list index into the content type of the colour option at that index.
 */
package com.obtabex.android

class FontSettingsColorContentType(private val contentType: (FontColorOption) -> Any?, private val items: List<FontColorOption>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
