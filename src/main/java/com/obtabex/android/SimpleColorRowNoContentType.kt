/*
 * Returns null for every item, so no item gets its own content type.
 */
package com.obtabex.android

object SimpleColorRowNoContentType : (Any?) -> Void? {
    override fun invoke(o: Any?): Void? = null
}
