/*
 * Names the failed operation; wireName is logged as operation.
 */
package com.obtabex.android

internal enum class FileOperationKind(val wireName: String) {
    Upload("upload"),
    Download("download"),
    Delete("delete"),
}
