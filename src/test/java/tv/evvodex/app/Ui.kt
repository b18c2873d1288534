package tv.evvodex.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Driving Compose screens under Robolectric through the semantics tree (no compose ui-test library).

/**
 * Runs the work posted to the paused main looper, a few rounds so state changes recompose. The
 * snapshot watcher of Compose is bound to the first test's looper; later tests hand their state
 * changes over here.
 */
fun idle(ms: Long = 40) = repeat(4) {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** The semantics nodes of [act]'s window (if given), then of every shown dialog (Modal is a Dialog). */
fun nodes(act: Activity? = null): List<SemanticsNode> {
    val roots = mutableListOf<ViewRootForTest>()
    fun walk(v: View) { if (v is ViewRootForTest) roots += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
    act?.window?.decorView?.let(::walk)
    ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.window?.decorView?.let(::walk) }
    val out = mutableListOf<SemanticsNode>()
    fun add(n: SemanticsNode) { out += n; n.children.forEach(::add) }
    roots.forEach { add(it.semanticsOwner.rootSemanticsNode) }
    return out
}

fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text)

/** Every text shown, in tree order. */
fun texts(act: Activity? = null): List<String> = nodes(act).flatMap(::texts)

/** Clicks the [nth] clickable that carries the text [label]; a negative nth counts from the end (dialogs come last). */
fun click(label: String, act: Activity? = null, nth: Int = 0) {
    val l = nodes(act).filter { n -> n.config.contains(SemanticsActions.OnClick) && label in texts(n) }
    check(l.isNotEmpty()) { "no \"$label\" in " + texts(act) }
    l[if (nth < 0) l.size + nth else nth].config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
