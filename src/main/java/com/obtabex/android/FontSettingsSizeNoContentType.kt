package com.obtabex.android

// Per-item callback used when the lazy list is given no explicit key or content type.
object FontSettingsSizeNoContentType : (Int) -> Any? {
    /**
     * Always returns null, whatever the index passed in.
     */
    override fun invoke(i: Int): Any? = null
}
