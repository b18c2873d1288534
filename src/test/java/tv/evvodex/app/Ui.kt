package tv.evvodex.app

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Finding texts and clicking in Compose content under Robolectric, through the semantics tree. */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

private val opened = ArrayList<ActivityController<*>>()

/** Builds an activity that [closeAll] destroys after the test. */
internal fun <A : Activity> launch(c: Class<A>): ActivityController<A> = Robolectric.buildActivity(c).also { opened += it }

/**
 * Destroys the activities the test opened. The app's objects outlive a test, and a screen left
 * running keeps reacting to them in the next tests (a PIN prompt of Parental.req shown twice).
 */
internal fun closeAll() { opened.forEach { it.close() }; opened.clear(); idle() }

private fun root(v: View): RootForTest? = when (v) {
    is RootForTest -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
    else -> null
}

internal fun nodes(v: View): List<SemanticsNode> {
    val out = ArrayList<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    root(v)?.let { walk(it.semanticsOwner.rootSemanticsNode) }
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
