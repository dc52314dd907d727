/*
 * Turns a list index into the key of the colour option at that index.
 */
package com.obtabex.android

class FontSettingsColorKey(private val key: (FontColorOption) -> Any, private val items: List<FontColorOption>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
