package com.obtabex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each button's content is one shared value held by this object, reused on every composition.
 */
internal object ComposableSingletonsMainActivity {
    // Content of the decline (outlined) button.
    internal val declineButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = "不同意")
    }

    // Content of the accept button.
    internal val acceptButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = "同意并继续")
    }
}
