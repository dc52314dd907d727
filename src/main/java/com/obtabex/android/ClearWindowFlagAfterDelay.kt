/*
 * Suspends for delayMs milliseconds, then clears the window's keep-screen-on flag so the screen
 * may turn off again.
 */
package com.obtabex.android

import android.view.Window
import android.view.WindowManager

import kotlinx.coroutines.delay

internal suspend fun clearWindowFlagAfterDelay(
    delayMs: Long,
    window: Window,
) {
    delay(delayMs)
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
