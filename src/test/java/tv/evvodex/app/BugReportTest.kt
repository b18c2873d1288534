/*
 * Drives BugReport's problem-report and feature-request forms inside a bare ComponentActivity and
 * checks what StandIn's server recorded. Before each test the panel is pointed at StandIn and Repo
 * signs in with a code; then BugReport.Host becomes the activity's content. Each send replaces the
 * field's text through its SetText action and clicks Send. The test then reads the last entry
 * StandIn lists under /_test/bugs. One test covers a sent report followed by a feature request;
 * the other covers a failed send and its retry.
 */
package tv.evvodex.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The report and feature-request forms (as Settings opens them) sending to the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BugReportTest {
    private lateinit var act: ComponentActivity

    /**
     * The sign-in is finished with runBlocking before the activity is built, so the form opens
     * with Repo already holding a session.
     */
    @Before fun open() {
        StandIn.usePanel()
        runBlocking { Repo.login("DEMO1234") }
        act = launch(ComponentActivity::class.java).setup().get()
        act.setContent { AmpTheme { BugReport.Host() } }
        idle()
    }

    /**
     * BugReport's open state and Nav's toast outlive the activity, and the tests assert on both,
     * so both are reset here.
     */
    @After fun close() { BugReport.close(); Nav.toast = ""; closeAll() }

    /**
     * Returns the newest recorded report, so each check sees what the latest Send produced; with
     * nothing recorded, index -1 throws.
     */
    private fun received() = JSONArray(URL(StandIn.base + "/_test/bugs").readText()).let { it.getJSONObject(it.length() - 1) }

    private fun send(text: String) {
        // Takes the first node with a SetText action as the form's field and replaces its whole
        // text; idle(40) lets the new text compose before Send is clicked.
        nodes(act).first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle(40)
        click("Send", act)
    }

    /**
     * A report carries the text, the context passed to show, feature=false, the diagnostics and
     * the saved crash; a feature request carries no diag.
     */
    @Test fun aReportCarriesTheDiagnosticsAndTheSavedCrashAndAFeatureRequestGoesToo() {
        // commit writes synchronously, so the crash is saved before the form reads it.
        Store.sp.edit().putString("last_crash", "thread main · java.lang.IllegalStateException: boom").commit()
        BugReport.show("reported from Settings")
        idleUntil { "Report a problem" in texts(act) }
        assertTrue(texts(act).toString(), "Goes to your provider (Test TV)" in texts(act))
        send("The guide stays empty after a restart")
        idleUntil { !BugReport.open }
        val r = received()
        assertEquals("The guide stays empty after a restart", r.getString("text"))
        assertEquals("reported from Settings", r.getString("context"))
        assertFalse(r.getBoolean("feature"))
        assertTrue(r.getString("diag").contains("--- this run ---") && r.getString("crash").contains("boom"))
        // The saved crash is removed once it is sent, so the next report does not carry it again.
        assertFalse(Store.sp.contains("last_crash"))   // sent once
        assertEquals("Thank you — sent to your provider (Test TV).", Nav.toast)

        BugReport.showFeature()
        idleUntil { "Suggest a feature" in texts(act) }
        // Send with an empty field shows a prompt and keeps the form open instead of sending.
        click("Send", act)
        assertTrue("Describe your idea first." in texts(act))
        send("A sleep timer")
        idleUntil { !BugReport.open }
        val f = received()
        assertTrue(f.getBoolean("feature") && f.getString("text") == "A sleep timer" && !f.has("diag"))
    }

    /**
     * A failed send leaves the form, its text and the saved crash in place, and shows no toast.
     */
    @Test fun aFailedSendKeepsTheFormItsTextAndTheCrashForAnotherTry() {
        Store.sp.edit().putString("last_crash", "boom").commit()
        // StandIn does not serve this path, so the send gets a 404.
        Cfg.panel = StandIn.base + "/gone"
        BugReport.show()
        idleUntil { "Report a problem" in texts(act) }
        send("Playback freezes")
        idleUntil { "Server error (404)" in texts(act) }
        assertTrue(BugReport.open && "Send" in texts(act) && Store.sp.contains("last_crash") && Nav.toast.isBlank())
        Cfg.panel = StandIn.base
        // Nothing is typed again: the retry sends the text that survived the failure.
        click("Send", act)
        idleUntil { !BugReport.open }
        assertEquals("Playback freezes", received().getString("text"))
        assertFalse(Store.sp.contains("last_crash"))
    }
}
