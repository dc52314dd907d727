package com.obtabex.android

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val preferences = remember {
                getSharedPreferences("cli_on_hand", Context.MODE_PRIVATE)
            }
            // Saved state keeps the chosen mode across recreation. Preferences are read only for
            // the first value.
            var themeMode by rememberSaveable {
                mutableStateOf(GrabAiThemeMode.fromStorageKey(preferences.getString("themeMode", null)))
            }

            GrabAiTheme(mode = themeMode) {
                val palette = LocalGrabAiColors.current
                val legalPreferences = remember {
                    getSharedPreferences("grab_ai_legal", Context.MODE_PRIVATE)
                }
                // The key must match the one written in onAccept. Renaming it makes every user
                // accept the EULA again.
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
                    // Saveable, so the splash is skipped after rotation instead of showing again.
                    var showLaunchSplash by rememberSaveable { mutableStateOf(true) }
                    // Hide the launch screen after a short delay.
                    LaunchedEffect(Unit) {
                        // The splash lasts 900 ms, then the EULA gate or the app appears.
                        delay(900L)
                        showLaunchSplash = false
                    }

                    // Order matters here: the app is never composed until the EULA flag is true.
                    if (showLaunchSplash) {
                        LaunchScreen()
                    } else if (!acceptedEulaVersion) {
                        // Declining stores nothing, so the EULA shows again on the next launch.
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
                        // State changes first so the UI updates at once. storageKey is persisted
                        // for later launches.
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
