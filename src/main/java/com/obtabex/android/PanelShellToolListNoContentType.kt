package com.obtabex.android

// Default content type for tool list items: none.
object PanelShellToolListNoContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
