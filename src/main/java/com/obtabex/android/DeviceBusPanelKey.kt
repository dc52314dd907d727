/*
 * Turns a list index into the key of the base stored at that index.
 */
package com.obtabex.android

class DeviceBusPanelKey(private val key: (PairedBase) -> Any, private val items: List<PairedBase>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
