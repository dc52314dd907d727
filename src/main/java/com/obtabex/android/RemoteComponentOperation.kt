package com.obtabex.android

/**
 * Declaration order fixes each entry's ordinal, so reordering changes any ordinal-based value.
 */
internal enum class RemoteComponentOperation {
    Catalog,
    Search,
    Detail,
    Versions,
    Download,
    Install
}
