/*
 * Pairs a file name with the raw bytes to upload.
 */
package com.obtabex.android

data class UploadPayload(val name: String, val bytes: ByteArray)
