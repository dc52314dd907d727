/*
 * Holds one shared composable lambda that renders EmptyMemberChip as a lazy list item.
 */
package com.obtabex.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUiComponents {
    internal val emptyMemberChipItem: @Composable (LazyItemScope.() -> Unit) = {
        EmptyMemberChip()
    }
}
