// Stand-in for the camera device's androidx.camera.core.ImageAnalysis (androidx.camera is not served
// here): only the Analyzer interface that QrAnalyzer implements. A camera hands it frames.
package androidx.camera.core

class ImageAnalysis private constructor() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }
}
