package com.obtabex.android

import androidx.compose.runtime.MutableState

/**
 * Same behaviour as reportBaseUploadProgress, for uploads into a session's workspace.
 */
internal fun MutableState<UiMessage?>.reportWorkspaceUploadProgress(progress: UploadProgress) {
    updateUploadProgress(this, progress)
}
