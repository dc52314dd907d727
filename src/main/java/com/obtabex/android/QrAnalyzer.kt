/*
 * Scans camera frames for a QR code with ZXing and reports the first non-blank decoded text
 * exactly once. After that, later frames are closed without decoding. Every frame is closed
 * whether decoding succeeds, finds nothing or throws.
 */
package com.obtabex.android

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

class QrAnalyzer(
    private val onResult: (String) -> Unit
) : ImageAnalysis.Analyzer {
    private val reader = MultiFormatReader().apply {
        // Only QR codes are decoded.
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }

    /**
     * Once set, this stays true, so onResult fires at most once per analyzer instance.
     */
    private var handled = false

    // Decodes the first (luminance) plane; reports at most one non-blank result.
    override fun analyze(image: ImageProxy) {
        if (handled) {
            image.close()
            return
        }
        try {
            // Returning here still runs the finally block, so the frame is closed.
            val plane = image.planes.firstOrNull() ?: return
            val buffer = plane.buffer
            val data = ByteArray(buffer.remaining())
            buffer.get(data)
            // The row stride serves as the data width, so padded rows are read correctly. The crop
            // starts at the origin and spans the image's width and height.
            val source = PlanarYUVLuminanceSource(
                data,
                plane.rowStride,
                image.height,
                0,
                0,
                image.width,
                image.height,
                false
            )
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            val result = reader.decodeWithState(bitmap)
            if (result.text.isNotBlank()) {
                handled = true
                onResult(result.text)
            }
        } catch (_: Exception) {
            // After a failed or empty frame, the reader's state is reset before the next frame.
            reader.reset()
        } finally {
            image.close()
        }
    }
}
