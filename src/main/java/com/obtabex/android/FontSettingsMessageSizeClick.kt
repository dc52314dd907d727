/*
 * Click callback that sends its integer size, converted to Float, to the size handler.
 */
package com.obtabex.android

internal class FontSettingsMessageSizeClick(private val onMessageFontSizeChange: (Float) -> Unit, private val size: Int) : () -> Unit {
    override fun invoke() = onMessageFontSizeChange(size.toFloat())
}
