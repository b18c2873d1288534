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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Finding texts and clicking in Compose content under Robolectric, through the semantics tree. */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

private fun root(v: View): RootForTest? = when (v) {
    is RootForTest -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
    else -> null
}

@OptIn(ExperimentalComposeUiApi::class)
internal fun nodes(v: View): List<SemanticsNode> {
    val out = ArrayList<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    // Robolectric draws nothing, and Compose measures a change that only asks for a new draw (a lazy
    // list that gains rows) while drawing: measure here first, as the compose test rule does.
    root(v)?.let { it.measureAndLayoutForTest(); walk(it.semanticsOwner.rootSemanticsNode) }
    return out
}

internal fun nodes(d: Dialog) = nodes(d.window!!.decorView)

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

internal fun texts(v: View) = nodes(v).flatMap { it.texts() }

internal fun texts(d: Dialog) = texts(d.window!!.decorView)

/** Clicks (or, with long = true, long-clicks) the first node of [v] that acts and shows [label]. */
internal fun click(v: View, label: String, long: Boolean = false) {
    val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
    val n = nodes(v).first { n -> n.config.getOrNull(action) != null && n.texts().any { it == label } }
    n.config[action].action!!.invoke()
    idle()
}

internal fun click(d: Dialog, label: String) = click(d.window!!.decorView, label)

// The same over a whole screen: the activity's window, then every shown dialog (Modal is a Dialog).

/** Runs [ms] of clock time on the paused main looper, a few rounds so state changes recompose. */
internal fun idle(ms: Long) = repeat(4) {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

internal fun nodes(act: Activity): List<SemanticsNode> =
    (listOf(act.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }).flatMap(::nodes)

internal fun texts(act: Activity) = nodes(act).flatMap { it.texts() }

/** Clicks the [nth] clickable of [act]'s screen that shows [label]; a negative nth counts from the end (dialogs come last). */
internal fun click(label: String, act: Activity, nth: Int = 0) {
    val l = nodes(act).filter { n -> n.config.contains(SemanticsActions.OnClick) && label in n.texts() }
    check(l.isNotEmpty()) { "no \"$label\" in " + texts(act) }
    l[if (nth < 0) l.size + nth else nth].config[SemanticsActions.OnClick].action!!.invoke()
    idle(40)
}
