package com.obtabex.android

// Per-item callback used when the lazy list is given no explicit key or content type.
object DeviceBusPanelNoContentType : (PairedBase) -> Any? {
    /**
     * Always returns null, whatever the base passed in.
     */
    override fun invoke(base: PairedBase): Any? = null
}
