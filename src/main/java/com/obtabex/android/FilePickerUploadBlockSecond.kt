package com.obtabex.android

import androidx.compose.runtime.MutableState

/**
 * Same behaviour as filePickerUploadBlock, as a separate entry point.
 */
internal fun MutableState<UiMessage?>.filePickerUploadBlockSecond(progress: UploadProgress) {
    updateUploadProgress(this, progress)
}
