package com.obtabex.android.start

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Does the user's part on the running app: reads the screen's texts from the Compose semantics
 * tree, taps, long-presses and types into fields found by their texts, and lets time pass.
 */
class ScreenDriver(private val activity: Activity) {
    private fun root(): ViewRootForTest? {
        fun find(view: View): ViewRootForTest? = when (view) {
            is ViewRootForTest -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)
    }

    private fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun mergedNodes(): List<SemanticsNode> = root()?.semanticsOwner?.rootSemanticsNode?.tree().orEmpty()

    /** The dialog on screen, if one shows: its title, message and buttons. */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    private fun AlertDialog.texts(): List<String> =
        listOf(shadowOf(this).title, shadowOf(this).message).map { it.toString() } +
            (AlertDialog.BUTTON_POSITIVE downTo AlertDialog.BUTTON_NEUTRAL).mapNotNull { getButton(it)?.text?.toString()?.ifEmpty { null } }

    /** Every text on screen, each on its own node, in tree order, then a showing dialog's texts. */
    fun texts(): List<String> =
        root()?.semanticsOwner?.unmergedRootSemanticsNode?.tree().orEmpty().flatMap { it.texts() } + dialog()?.texts().orEmpty()

    /** The control showing [text]; "A > B" is the control showing B inside the one showing A. */
    private fun nodeWith(text: String, hasAction: (SemanticsNode) -> Boolean): SemanticsNode {
        val within = text.substringBefore(" > ", "")
        val label = text.substringAfter(" > ")
        val nodes = if (within.isEmpty()) mergedNodes() else mergedNodes().filter { n -> n.texts().any { it.contains(within) } }.flatMap { it.tree() }
        val candidates = nodes.filter(hasAction)
        return candidates.firstOrNull { label in it.texts() }
            ?: candidates.firstOrNull { node -> node.texts().any { it.contains(label) } }
            ?: throw AssertionError("No control with text \"$text\" on screen: ${texts()}")
    }

    fun tap(text: String) {
        val button = dialog()?.let { d -> (AlertDialog.BUTTON_POSITIVE downTo AlertDialog.BUTTON_NEUTRAL).mapNotNull(d::getButton) }
        button?.firstOrNull { it.text.toString() == text }?.let { it.performClick(); return idle() }
        nodeWith(text) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun longPress(text: String) {
        nodeWith(text) { SemanticsActions.OnLongClick in it.config }.config[SemanticsActions.OnLongClick].action!!.invoke()
        idle()
    }

    fun type(label: String, value: String) {
        nodeWith(label) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(value))
        idle()
    }

    /** Answers the permission request the app made last: grants or refuses what it asked for. */
    fun answerPermission(grant: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("No permission was asked for")
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty()
        if (grant) shadowOf(activity.application).grantPermissions(*names)
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        idle()
    }

    /** Answers the system file picker the app opened with [file], as a person choosing it there. */
    fun pick(file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("No file picker is open")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
        idle()
    }

    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(millis))
        // Robolectric draws no frames, and Compose lays out what a recomposition added when a frame
        // is drawn: the host's part is done here, as Compose's own test rule does.
        root()?.measureAndLayoutForTest()
        looper.idle()
        // That idle may have recomposed again: lay it out too, or lazy lists lag behind the texts around them.
        root()?.measureAndLayoutForTest()
    }

    /**
     * Lets real time pass too, for sockets, until [done] holds or [timeoutMillis] is over. The app's
     * clock moves by the real time each step took, so its delays last as long as on a device however
     * slow the machine is; at most half a second a step, so a text shown for a second is still read.
     */
    fun waitUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            val now = System.currentTimeMillis()
            idle((now - last).coerceAtMost(500))
            last = now
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    fun waitForText(text: String, timeoutMillis: Long = 10_000): Boolean =
        waitUntil(timeoutMillis) { texts().any { it.contains(text) } }
}
