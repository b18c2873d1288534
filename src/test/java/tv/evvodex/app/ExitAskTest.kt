package tv.evvodex.app

import android.app.Dialog
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The exit prompt, as the shell shows it: Modal + DlgCard around ExitAskContent. */
@RunWith(RobolectricTestRunner::class)
class ExitAskTest {
    /** The prompt's own window (Modal is a Dialog), or null when it is not showing. */
    private fun prompt(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @After fun close() = closeAll()

    @Test fun showsItsTextsAndItsButtonsAct() {
        val act = launch(ComponentActivity::class.java).setup().get()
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
