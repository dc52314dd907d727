/*
 * Lets a message state report upload progress through updateUploadProgress.
 */
package com.obtabex.android

import androidx.compose.runtime.MutableState

internal fun MutableState<UiMessage?>.reportBaseUploadProgress(progress: UploadProgress) {
    updateUploadProgress(this, progress)
}
