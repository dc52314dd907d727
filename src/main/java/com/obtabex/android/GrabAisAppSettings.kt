/*
 * Lays out the settings sections with shared chip rows. Most controls write straight into the
 * caller's MutableState; only theme goes through onThemeModeChange, and the Diagnostics buttons
 * call back. Unlike the sessions pane, nothing here calls save. A DisposableEffect keyed on the
 * screen mode and the window sets FLAG_KEEP_SCREEN_ON. For a timed mode it also launches a job
 * that clears the flag later, and it hands that job and the window to WindowTimeoutDisposable.
 */
package com.obtabex.android

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * These sizes are both the options and the row keys, so they must stay distinct. The picked one is
 * written into messageFontSizeSp.
 */
private val MESSAGE_FONT_SIZES = listOf(13, 14, 15, 16, 18, 20)
/**
 * Each literal has 0xFF in its top byte, so every swatch is opaque. The argb values also serve as
 * row keys and must stay distinct. None of them is 0, the value the sessions pane treats as the
 * default colour.
 */
private val MESSAGE_COLOR_OPTIONS = listOf(0xFF2563EB, 0xFF16A34A, 0xFFDC2626, 0xFF9333EA, 0xFFEA580C, 0xFF6B7280)
    .map(::FontColorOption)

/** A row of FilterChips, one per value-to-label option, the selected one marked. */
@Composable
internal fun <T> choices(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) =
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The marked chip is found by equality with selected. If selected matches no option, no
        // chip is marked.
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }

/**
 * The settings in the sections UiCopy names after Connection and Relay pairing (Appearance, Device,
 * Session behavior, Diagnostics). It keeps the window's keep-screen-on flag as screenAwakeMode says.
 */
@Composable
internal fun SettingsPane(
    copy: UiCopy,
    themeMode: GrabAiThemeMode,
    onThemeModeChange: (GrabAiThemeMode) -> Unit,
    messageFontSizeSp: MutableState<Float>,
    userMessageColorArgb: MutableState<Long>,
    assistantMessageColorArgb: MutableState<Long>,
    relayDeviceName: MutableState<String>,
    screenAwakeMode: MutableState<ScreenAwakeMode>,
    outputMode: MutableState<String>,
    hideEndedSessions: MutableState<Boolean>,
    healthCheckBusy: MutableState<Boolean>,
    healthStatusMessage: MutableState<UiMessage?>,
    diagnosticsExportBusy: MutableState<Boolean>,
    diagnosticsStatusMessage: MutableState<UiMessage?>,
    checkConnection: () -> Unit,
    exportLogs: () -> Unit,
) {
    val colors = LocalGrabAiColors.current
    // window is null when the composition's context is not an Activity, and then the effect sets
    // no flag.
    val window = (LocalContext.current as? Activity)?.window
    val scope = rememberCoroutineScope()
    // Because the effect is keyed on the mode and the window, changing either disposes the
    // previous effect before the new one runs.
    DisposableEffect(screenAwakeMode.value, window) {
        // This holder lets the job, assigned only on the timed path, reach the disposable returned
        // below; otherwise it stays null.
        val timeoutJob = Ref.ObjectRef<Job?>()
        val mode = screenAwakeMode.value
        if (mode.keepsScreenOn && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // When timeoutMillis is null no job is launched, so the flag stays set until the
            // effect is disposed.
            mode.timeoutMillis?.let { timeout -> timeoutJob.element = scope.launch { clearWindowFlagAfterDelay(timeout, window) } }
        }
        WindowTimeoutDisposable(timeoutJob, window)
    }

    @Composable
    fun heading(text: String) = Text(text, style = MaterialTheme.typography.titleSmall)

    @Composable
    fun colorRow(label: String, selected: MutableState<Long>, user: Boolean) {
        Text(label)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                MESSAGE_COLOR_OPTIONS.size,
                FontSettingsColorKey({ it.argb }, MESSAGE_COLOR_OPTIONS),
                FontSettingsColorContentType(FontSettingsColorNoContentType, MESSAGE_COLOR_OPTIONS),
            ) { index ->
                val argb = MESSAGE_COLOR_OPTIONS[index].argb
                val onChange: (Long) -> Unit = { selected.value = it }
                val click = if (user) FontSettingsUserColorClick(onChange, argb) else FontSettingsAssistantColorClick(onChange, argb)
                // A swatch has no text of its own: it is named by its colour for accessibility.
                Box(Modifier.clearAndSetSemantics { text = AnnotatedString("$label #%08X".format(argb)); onClick { click(); true } }) {
                    if (user) {
                        UserMessageColorItem(MESSAGE_COLOR_OPTIONS, selected.value, colors, onChange).run { invoke(index) }
                    } else {
                        AssistantMessageColorItem(MESSAGE_COLOR_OPTIONS, selected.value, colors, onChange).run { invoke(index) }
                    }
                }
            }
        }
    }

    heading(copy.settingsAppearance)
    Text(copy.theme)
    // The row follows the enum's declared order, and labels come from the map by mode.
    val themeModes = GrabAiThemeMode.entries
    val themeLabels = mapOf(
        GrabAiThemeMode.System to copy.themeSystem,
        GrabAiThemeMode.Light to copy.themeLight,
        GrabAiThemeMode.Dark to copy.themeDark,
    )
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Theme chips are keyed by storageKey rather than by position.
        items(
            themeModes.size,
            ThemeModeItemKey({ it.storageKey }, themeModes),
            ThemeModeContentType(ThemeModeNoContentType(), themeModes),
        ) { index ->
            ThemeModeItemContent(themeModes, themeMode, themeLabels, colors, onThemeModeChange)(this, index)
        }
    }
    Text(copy.messageFontSize)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(
            MESSAGE_FONT_SIZES.size,
            FontSettingsSizeKey({ it }, MESSAGE_FONT_SIZES),
            FontSettingsSizeContentType(FontSettingsSizeNoContentType, MESSAGE_FONT_SIZES),
        ) { index ->
            FontSettingsSizeItemContent(MESSAGE_FONT_SIZES, messageFontSizeSp.value, colors) {
                messageFontSizeSp.value = it
            }(this, index)
        }
    }
    // The same swatch row is built twice, once for each speaker's colour state.
    colorRow(copy.inputColor, userMessageColorArgb, user = true)
    colorRow(copy.outputColor, assistantMessageColorArgb, user = false)

    heading(copy.settingsDevice)
    // The device name is written on every keystroke.
    OutlinedTextField(
        value = relayDeviceName.value,
        onValueChange = { relayDeviceName.value = it },
        label = { Text(copy.deviceName) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Text(copy.screenAwakeTime)
    // Writing screenAwakeMode changes the effect's key, so the keep-screen-on effect reruns.
    choices(
        listOf(
            ScreenAwakeMode.System to copy.screenAwakeSystem,
            ScreenAwakeMode.FiveMinutes to copy.screenAwakeFiveMinutes,
            ScreenAwakeMode.ThirtyMinutes to copy.screenAwakeThirtyMinutes,
            ScreenAwakeMode.Always to copy.screenAwakeAlways,
        ),
        screenAwakeMode.value,
    ) { screenAwakeMode.value = it }

    heading(copy.settingsSessionBehavior)
    Text(copy.outputMode)
    // These strings become outputMode, which the sessions pane passes to
    // startSessionAndUpdateState.
    choices(
        listOf(
            "result_only" to copy.outputModeResultOnly,
            "changes" to copy.outputModeChanges,
            "full" to copy.outputModeFull,
        ),
        outputMode.value,
    ) { outputMode.value = it }
    // The whole row is the toggle target. The Switch gets a null onCheckedChange, so it only shows
    // the state and does not take its own taps.
    Row(
        modifier = Modifier.toggleable(value = hideEndedSessions.value, onValueChange = { hideEndedSessions.value = it }),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Switch(checked = hideEndedSessions.value, onCheckedChange = null)
        Text(copy.hideEndedSessions)
    }

    heading(copy.settingsDiagnostics)
    Text(copy.connectionHealth)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each button stays disabled while its own busy flag is true, and the two are independent.
        Button(onClick = checkConnection, enabled = !healthCheckBusy.value) { Text(copy.checkConnection) }
        Button(onClick = exportLogs, enabled = !diagnosticsExportBusy.value) { Text(copy.exportLogs) }
    }
    // A status line appears only when its message is non-null, rendered with the current copy.
    healthStatusMessage.value?.let { Text(it.render(copy)) }
    diagnosticsStatusMessage.value?.let { Text(it.render(copy)) }
}
