package tv.evvodex.app

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

/** Compose content under Robolectric, read through the semantics tree of its AndroidComposeView. */

/** Runs the work posted to the paused main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

private fun root(v: View): RootForTest? = when (v) {
    is RootForTest -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
    else -> null
}

/** Every semantics node under the Compose root in [v] (an activity's or a dialog's decor view), in tree order. */
fun nodes(v: View): List<SemanticsNode> {
    val out = ArrayList<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    walk(root(v)!!.semanticsOwner.rootSemanticsNode)
    return out
}

fun nodes(d: Dialog) = nodes(d.window!!.decorView)

fun texts(v: View) = nodes(v).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

fun texts(d: Dialog) = texts(d.window!!.decorView)

/** Clicks the clickable node that shows [label], then lets the looper run. */
fun click(v: View, label: String) {
    val n = nodes(v).first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
    n.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

fun click(d: Dialog, label: String) = click(d.window!!.decorView, label)
