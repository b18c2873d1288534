package tv.evvodex.app

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Compose content under Robolectric, read through the semantics tree (merged: a clickable row
// carries the texts inside it).

private val opened = ArrayList<ActivityController<*>>()

/** Builds an activity that [closeAll] destroys after the test. */
internal fun <A : Activity> launch(c: Class<A>): ActivityController<A> = Robolectric.buildActivity(c).also { opened += it }

/**
 * Destroys the activities the test opened. The app's objects outlive a test, and a screen left
 * running keeps reacting to them in the next tests (a PIN prompt of Parental.req shown twice).
 */
internal fun closeAll() { opened.forEach { it.close() }; opened.clear(); idle() }

/**
 * Runs what is posted to the (paused) main looper, a frame's time on so that a recomposition
 * waiting for the next frame runs too.
 */
fun idle() {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
}

/** Idles until [ok] holds, for work that goes through the network or other threads. */
fun idleUntil(ms: Long = 10_000, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        idle()
        if (ok()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(30)
    }
}

fun composeRoot(v: View): RootForTest? = when (v) {
    is RootForTest -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
    else -> null
}

@OptIn(ExperimentalComposeUiApi::class)
fun nodes(v: View): List<SemanticsNode> {
    val out = ArrayList<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    // Robolectric draws nothing, and Compose measures a change that only asks for a new draw (a lazy
    // list that gains rows) while drawing: measure here first, as the compose test rule does.
    composeRoot(v)?.let { it.measureAndLayoutForTest(); walk(it.semanticsOwner.rootSemanticsNode) }
    return out
}

fun nodes(d: Dialog) = nodes(d.window!!.decorView)

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

fun texts(v: View): List<String> = nodes(v).flatMap { it.texts() }

fun texts(d: Dialog) = texts(d.window!!.decorView)

/** The clickable node that shows [label] among its texts. */
fun clickable(v: View, label: String): SemanticsNode =
    nodes(v).first { it.config.getOrNull(SemanticsActions.OnClick) != null && label in it.texts() }

/** Clicks (or, with long = true, long-clicks) the first node of [v] that acts and shows [label]. */
fun click(v: View, label: String, long: Boolean = false) {
    val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
    nodes(v).first { it.config.getOrNull(action) != null && label in it.texts() }.config[action].action!!.invoke()
    idle()
}

fun click(d: Dialog, label: String) = click(d.window!!.decorView, label)

fun longClick(v: View, label: String) = click(v, label, long = true)

// The same over a whole screen: the activity's window, then every shown dialog (Modal is a Dialog).

/** Runs [ms] of clock time on the paused main looper, a few rounds so state changes recompose. */
fun idle(ms: Long) = repeat(4) {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

fun nodes(act: Activity): List<SemanticsNode> =
    (listOf(act.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }).flatMap(::nodes)

fun texts(act: Activity) = nodes(act).flatMap { it.texts() }

/** Clicks the [nth] clickable of [act]'s screen that shows [label]; a negative nth counts from the end (dialogs come last). */
fun click(label: String, act: Activity, nth: Int = 0) {
    val l = nodes(act).filter { n -> n.config.contains(SemanticsActions.OnClick) && label in n.texts() }
    check(l.isNotEmpty()) { "no \"$label\" in " + texts(act) }
    l[if (nth < 0) l.size + nth else nth].config[SemanticsActions.OnClick].action!!.invoke()
    idle(40)
}
