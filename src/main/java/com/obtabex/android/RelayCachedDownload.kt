/*
 * Immutable record of one cached download; contentBase64 may be omitted.
 */
package com.obtabex.android

data class RelayCachedDownload(
    val cacheId: String,
    val downloadUrl: String,
    val originalName: String,
    val size: Long,
    val sha256: String,
    val contentBase64: String = "",
)
