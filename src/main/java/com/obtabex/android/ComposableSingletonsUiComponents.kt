package com.obtabex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUiComponents {
    /**
     * One lambda instance drawing EmptyMemberChip, shared by every lazy list using it.
     */
    internal val `lambda$12238471`: @Composable (LazyItemScope.() -> Unit) = {
        EmptyMemberChip()
    }
}
