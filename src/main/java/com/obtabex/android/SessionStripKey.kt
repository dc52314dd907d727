/*
 * Turns a per-item key lambda into a lookup from list index to key.
 */
package com.obtabex.android

class SessionStripKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
