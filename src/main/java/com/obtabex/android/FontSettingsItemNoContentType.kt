package com.obtabex.android

// Default content type for every item: none.
private object FontSettingsItemNoContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so all items share one null result.
     */
    override fun invoke(item: Any?): Any? = null
}
