/*
 * Binds one ARGB color value to the select callback as a click handler with no arguments.
 */
package com.obtabex.android

class SimpleColorRowSelect(
    private val onSelect: (Long) -> Unit,
    private val colorArgb: Long,
) : () -> Unit {
    override fun invoke() {
        onSelect(colorArgb)
    }
}
