/*
 * Content-type function that returns null for any item, so items get no content type.
 */
package com.obtabex.android

internal object ComponentsPaneNoContentType : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
