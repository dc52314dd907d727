/*
 * Marks a session or base scope; wireName is logged as scope.
 */
package com.obtabex.android

internal enum class FileOperationScope(val wireName: String) {
    Session("session"),
    Base("base"),
}
