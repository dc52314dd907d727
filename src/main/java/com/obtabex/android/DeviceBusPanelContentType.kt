/*
 * Turns a list index into the content type of the base stored at that index.
 */
package com.obtabex.android

class DeviceBusPanelContentType(private val contentType: (PairedBase) -> Any?, private val items: List<PairedBase>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
