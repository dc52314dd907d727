/*
 * Lists failure categories; wireName is the string logged as category.
 */
package com.obtabex.android

internal enum class FileOperationFailureCategory(val wireName: String) {
    Permission("permission"),
    Network("network"),
    FileTooLarge("file_too_large"),
    NotFound("not_found"),
    Integrity("integrity"),
    Storage("storage"),
    Base("base"),
    Unknown("unknown"),
}
