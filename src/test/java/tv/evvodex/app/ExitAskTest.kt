package tv.evvodex.app

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The exit prompt, as the shell shows it: Modal + DlgCard around ExitAskContent. */
@RunWith(RobolectricTestRunner::class)
class ExitAskTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun root(v: View): RootForTest? = when (v) {
        is RootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    /** The prompt's own window (Modal is a Dialog), or null when it is not showing. */
    private fun prompt(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun nodes(d: Dialog): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root(d.window!!.decorView)!!.semanticsOwner.rootSemanticsNode)
        return out
    }

    private fun texts(d: Dialog) = nodes(d).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun click(d: Dialog, label: String) {
        val n = nodes(d).first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test fun showsItsTextsAndItsButtonsAct() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent {
            AmpTheme {
                if (Nav.exitAsk) Modal(ExitAskDismiss) {
                    DlgCard { ExitAskContent(remember { FocusRequester() }, StopAndExitAction(act)) }
                }
            }
        }
        idle()
        assertNull(prompt())

        SetExitAskAction()
        idle()
        val d = prompt()
        assertNotNull(d)
        assertEquals(
            listOf("Exit Test TV?", "Exit closes the app completely and stops playback. Press Back again to stay.", "Stay", "Exit"),
            texts(d!!),
        )

        // Stay closes the prompt and leaves the app open.
        click(d, "Stay")
        assertFalse(Nav.exitAsk)
        assertNull(prompt())
        assertFalse(act.isFinishing)

        // Back on the prompt is the same as Stay.
        SetExitAskAction(); idle()
        prompt()!!.onBackPressed(); idle()
        assertFalse(Nav.exitAsk)
        assertNull(prompt())

        // Exit closes the prompt first, then stops playback and finishes the task.
        SetExitAskAction(); idle()
        click(prompt()!!, "Exit")
        assertFalse(Nav.exitAsk)
        assertTrue(act.isFinishing)
    }
}
