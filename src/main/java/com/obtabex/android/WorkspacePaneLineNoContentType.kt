package com.obtabex.android

/**
 * Maps every line to null, so no content type is supplied.
 */
internal class WorkspacePaneLineNoContentType : Function1<String, Void?> by {
    null
}
