package com.obtabex.android

// Per-item callback used when the lazy list is given no explicit key or content type.
object FontSettingsColorNoContentType : (FontColorOption) -> Any? {
    /**
     * Always returns null, whatever the option passed in.
     */
    override fun invoke(option: FontColorOption): Any? = null
}
