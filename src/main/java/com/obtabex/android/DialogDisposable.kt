/*
 * Dismisses the wrapped AlertDialog once its Compose disposable effect is disposed.
 */
package com.obtabex.android

import android.app.AlertDialog
import androidx.compose.runtime.DisposableEffectResult

class DialogDisposable(private val dialog: AlertDialog) : DisposableEffectResult {
    override fun dispose() {
        dialog.dismiss()
    }
}
