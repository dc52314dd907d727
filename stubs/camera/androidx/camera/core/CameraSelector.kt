// Stand-in for the camera device's androidx.camera.core.CameraSelector (androidx.camera is not served
// here): only the back camera the scan dialog asks for; the stand-in device has that one camera.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
