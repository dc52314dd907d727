/*
 * When its effect leaves composition, this Compose disposal result cancels any pending timeout job
 * held in the shared ref and clears the window's keep-screen-on flag.
 */
package com.obtabex.android

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class WindowTimeoutDisposable(
    private val timeoutJob: Ref.ObjectRef<Job?>,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        timeoutJob.element?.cancel()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
