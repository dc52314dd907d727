package com.obtabex.android.start

import android.app.Activity
import android.content.Intent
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

    /** Every text on screen, each on its own node, in tree order. */
    fun texts(): List<String> =
        root()?.semanticsOwner?.unmergedRootSemanticsNode?.tree().orEmpty().flatMap { it.texts() }

    private fun nodeWith(text: String, hasAction: (SemanticsNode) -> Boolean): SemanticsNode {
        val candidates = mergedNodes().filter(hasAction)
        return candidates.firstOrNull { text in it.texts() }
            ?: candidates.firstOrNull { node -> node.texts().any { it.contains(text) } }
            ?: throw AssertionError("No control with text \"$text\" on screen: ${texts()}")
    }

    fun tap(text: String) {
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
    }

    /** Lets real time pass too, for sockets, until [done] holds or [timeoutMillis] is over. */
    fun waitUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            idle(10)
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    fun waitForText(text: String, timeoutMillis: Long = 10_000): Boolean =
        waitUntil(timeoutMillis) { texts().any { it.contains(text) } }
}
