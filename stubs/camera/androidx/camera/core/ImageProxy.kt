// Stand-in for the camera device's androidx.camera.core.ImageProxy (androidx.camera is not served
// here): one frame, its size and its planes (each row of a plane starts rowStride bytes after the
// last), with only the members QrAnalyzer calls.
package androidx.camera.core

import java.nio.ByteBuffer

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: List<PlaneProxy>

    override fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }
}
