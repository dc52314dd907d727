package com.obtabex.android

/**
 * Maps every conversation entry to null, so no key is supplied.
 */
internal class WorkspacePaneSecondNoKey : Function1<String, Void?> by {
    null
}
