/*
 * Reports bytes sent against total bytes for one named file, plus a stage label.
 */
package com.obtabex.android

data class UploadProgress(
    val fileName: String,
    val sentBytes: Long,
    val totalBytes: Long,
    val stage: String
)
