/*
 * Turns a list index into the key of the size stored at that index.
 */
package com.obtabex.android

class FontSettingsSizeKey(private val key: (Int) -> Any, private val items: List<Int>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
