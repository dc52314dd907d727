// Stand-in for the camera device's androidx.camera.lifecycle.ProcessCameraProvider (androidx.camera
// is not served here), with only the members the scan dialog calls. Its one camera films the picture
// file named by the setting standin.camera.picture (any format javax.imageio reads; no setting, no
// picture: the camera sees nothing): once bound, it hands each ImageAnalysis's analyzer a frame of
// that picture, its luminance as the first plane (rows padded as a device's are), ten times a second
// until unbound.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {
    private var camera: Thread? = null

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: ImageAnalysis) {
        val picture = System.getProperty("standin.camera.picture")?.let { ImageIO.read(File(it)) } ?: return
        // As a device's camera does, each row is padded to a multiple of 64 bytes.
        val rowStride = (picture.width + 63) / 64 * 64
        val luminance = ByteArray(rowStride * picture.height) { i ->
            if (i % rowStride >= picture.width) return@ByteArray 0
            val rgb = picture.getRGB(i % rowStride, i / rowStride)
            (((rgb shr 16 and 0xff) * 299 + (rgb shr 8 and 0xff) * 587 + (rgb and 0xff) * 114) / 1000).toByte()
        }
        camera = thread(isDaemon = true, name = "stand-in camera") {
            try {
                while (true) {
                    useCases.forEach { useCase ->
                        val analyzer = useCase.analyzer ?: return@forEach
                        useCase.executor?.execute { analyzer.analyze(Frame(picture.width, picture.height, rowStride, luminance.copyOf())) }
                    }
                    Thread.sleep(100)
                }
            } catch (_: InterruptedException) {
            }
        }
    }

    fun unbindAll() {
        camera?.interrupt()
        camera = null
    }

    private class Frame(override val width: Int, override val height: Int, rowStride: Int, bytes: ByteArray) : ImageProxy {
        override val planes: List<ImageProxy.PlaneProxy> = listOf(
            object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
                override val rowStride = rowStride
            },
        )

        override fun close() = Unit
    }

    companion object {
        private val provider = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(provider) }
    }
}
