/*
 * Turns a list index into the content type of the size at that index.
 */
package com.obtabex.android

class FontSettingsSizeContentType(private val contentType: (Int) -> Any?, private val items: List<Int>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
