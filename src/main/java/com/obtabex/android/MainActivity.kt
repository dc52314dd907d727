/*
 * Sets up the activity's Compose UI, which shows one of three screens in order: a 900 ms launch
 * splash, then a licence notice until it has been accepted, then the main app. The theme mode and
 * the acceptance flag are each read once from their own SharedPreferences file into saveable
 * state. The callbacks handed to the screens update that state and write it back. The splash and
 * notice screens read colours from LocalGrabAiColors, so they must be composed inside GrabAiTheme.
 */
package com.obtabex.android

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // remember keeps one preferences handle across recompositions instead of looking it up
            // on every pass.
            val preferences = remember {
                getSharedPreferences("cli_on_hand", Context.MODE_PRIVATE)
            }
            // Seeded from the stored key only when no saved state exists; after a configuration
            // change the saved value is used instead.
            var themeMode by rememberSaveable {
                mutableStateOf(GrabAiThemeMode.fromStorageKey(preferences.getString("themeMode", null)))
            }

            GrabAiTheme(themeMode = themeMode) {
                // Read inside GrabAiTheme so the palette follows the current themeMode.
                val palette = LocalGrabAiColors.current
                val legalPreferences = remember {
                    getSharedPreferences("grab_ai_legal", Context.MODE_PRIVATE)
                }
                // True once the user has accepted; defaults to false, so a fresh install shows the
                // notice.
                var acceptedEulaVersion by rememberSaveable {
                    mutableStateOf(
                        legalPreferences.getBoolean(
                            "eulaAccepted20260606",
                            false,
                        ),
                    )
                }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.appBackground),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Saveable, so a rotation after the delay does not bring the splash back; the
                    // effect then restarts but only sets it to false again.
                    var showLaunchSplash by rememberSaveable { mutableStateOf(true) }
                    // Hide the launch screen after a short delay.
                    LaunchedEffect(Unit) {
                        delay(900L)
                        showLaunchSplash = false
                    }

                    // Branch order matters: the notice never appears over the splash, and the app
                    // never appears until acceptance is true.
                    if (showLaunchSplash) {
                        LaunchScreen()
                    } else if (!acceptedEulaVersion) {
                        // Accepting stores the flag asynchronously with apply() and flips the
                        // state, so the next recomposition shows the app. Declining closes the
                        // activity without saving, so the notice returns on the next launch.
                        EulaScreen(
                            onAccept = {
                                legalPreferences.edit().putBoolean("eulaAccepted20260606", true).apply()
                                acceptedEulaVersion = true
                            },
                            onDecline = {
                                finish()
                            },
                        )
                    } else {
                        // Updates state first so the theme recomposes at once, then stores the
                        // mode's storageKey for the next launch.
                        GrabAisApp(
                            themeMode = themeMode,
                            onThemeModeChange = { nextMode ->
                                themeMode = nextMode
                                preferences.edit()
                                    .putString("themeMode", nextMode.storageKey)
                                    .apply()
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The launch splash: the app name on the theme background, shown for 900 ms.
 */
@Composable
internal fun LaunchScreen() {
    val palette = LocalGrabAiColors.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.appBackground),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            color = palette.primaryText,
            style = MaterialTheme.typography.displayLarge,
        )
    }
}

/**
 * The end-user licence notice. Declining and accepting are left to the caller.
 */
@Composable
internal fun EulaScreen(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    val palette = LocalGrabAiColors.current
    // Scrolls so the whole text and both buttons stay reachable on small screens; the 24 dp
    // padding sits inside the scrolling area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.appBackground)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "最终用户许可协议",
            color = palette.primaryText,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "使用本应用前，请阅读并同意本协议。本应用用于连接您已配对的电脑，并在其上运行和操作 CLI 会话；" +
                "您需对通过本应用发送的指令及其结果负责。本应用按现状提供，不附带任何明示或默示的保证。" +
                "点击“同意并继续”即表示您接受本协议。",
            color = palette.secondaryText,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Both buttons are pushed to the end of the row with 12 dp between them; decline is
        // outlined and accept is filled.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
        ) {
            OutlinedButton(onClick = onDecline, content = ComposableSingletonsMainActivity.declineButtonContent)
            Button(onClick = onAccept, content = ComposableSingletonsMainActivity.acceptButtonContent)
        }
    }
}
