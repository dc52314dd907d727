/*
 * Click callback that passes its stored colour value to the user-message colour handler.
 */
package com.obtabex.android

internal class FontSettingsUserColorClick(private val onUserMessageColorChange: (Long) -> Unit, private val colorArgb: Long) : () -> Unit {
    override fun invoke() = onUserMessageColorChange(colorArgb)
}
