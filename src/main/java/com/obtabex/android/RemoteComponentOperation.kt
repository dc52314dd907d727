/*
 * The six remote component operations, from catalog browsing to installation.
 */
package com.obtabex.android

enum class RemoteComponentOperation {
    Catalog,
    Search,
    Detail,
    Versions,
    Download,
    Install
}
