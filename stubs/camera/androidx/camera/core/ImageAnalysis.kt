// Stand-in for the camera device's androidx.camera.core.ImageAnalysis (androidx.camera is not served
// here): the Analyzer interface that QrAnalyzer implements, and the use case the scan dialog builds
// and hands its analyzer to. A camera bound to it (ProcessCameraProvider) hands the analyzer frames.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun build(): ImageAnalysis = ImageAnalysis()
    }
}
