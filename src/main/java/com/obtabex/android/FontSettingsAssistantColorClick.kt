/*
 * Click callback that passes its stored colour value to the assistant-message colour handler.
 */
package com.obtabex.android

internal class FontSettingsAssistantColorClick(private val onAssistantMessageColorChange: (Long) -> Unit, private val colorArgb: Long) : () -> Unit {
    override fun invoke() = onAssistantMessageColorChange(colorArgb)
}
