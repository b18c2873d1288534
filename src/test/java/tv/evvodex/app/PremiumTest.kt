/*
 * Robolectric tests of Premium and cloud sync for the DEMO1234 account on the StandIn panel, where
 * that account is not paid for unless a test serves a rewritten copy of the data. Sync is an
 * object whose state outlives each test, so it is reset before sign-in and again, with lastAt
 * zeroed, after the screens close. One test drives PremiumPage through its semantics nodes; the
 * others call Sync's suspend functions under runBlocking and check the messages they return.
 */
package tv.evvodex.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings → Premium against the stand-in, whose accounts are never paid: signed in with DEMO1234. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class PremiumTest {
    @Before fun signIn() {
        StandIn.usePanel(); Sync.reset()
        runBlocking { Repo.login("DEMO1234") }
    }

    /**
     * Zeroing lastAt here lets a test's final check of 0L mean that no backup was recorded during
     * that test.
     */
    @After fun close() { closeAll(); Sync.reset(); Sync.lastAt = 0L }

    @Test fun notActiveAndTheStandInRefusesTheKeyAndTheBackup() {
        Driver.freshUi()
        val act = launch(ComponentActivity::class.java).setup().get()
        act.setContent { AmpTheme { Column(Modifier.verticalScroll(rememberScrollState())) { PremiumPage() } } }
        idleUntil { "Premium isn't active on this account." in texts(act) }
        // no trial on offer (trial_available false); the buy link is the panel's
        assertFalse("Start free trial" in texts(act))
        click("Get Premium", act)
        // Get Premium starts an ACTION_VIEW intent for the panel's /buy page, read back from the
        // shadow application's started activities.
        val buy = shadowOf(act.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "${StandIn.base}/buy", buy.action to buy.dataString)
        // Types a lowercase 17-character key into the first editable field; the check after Redeem
        // expects the field to hold AB12-CD34-EF56, so only the first twelve letters and digits
        // are kept, upper-cased.
        nodes(act).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("ab12-cd34-ef56-gh"))
        idle(40)
        click("Redeem key", act)
        idleUntil { "That key isn't valid." in texts(act) }
        assertTrue(nodes(act).any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "AB12-CD34-EF56" } && !Sync.active)
        click("Back up now", act)
        // drop(1) leaves out the first text on screen, so this wait needs the refusal to show
        // again further down, as the result of Back up now.
        idleUntil { "Premium isn't active on this account." in texts(act).drop(1) }
        assertEquals(0L, Sync.lastAt)
    }

    @Test fun aPushTheAccountIsNotPaidForIsRefusedAndTheStatusReadAgain() {
        // a stale "active" kept on the device: the panel refuses the push as premium_required
        Sync.status = JSONObject().put("active", true)
        assertEquals("Premium isn't active on this account.", runBlocking { Sync.run(true) })
        assertFalse(Sync.active)
        assertEquals("Free trials aren't offered by this provider.", runBlocking { Sync.startTrial() })
    }
    @Test fun onAPaidAccountAClearedResumePositionStaysClearedAfterTheBackup() {
        // the account paid for, in a copy of the stand-in's data for this test alone
        val paid = File.createTempFile("paid", ".json").apply { writeText(File("stubs/data.json").readText()
            .replace("\"max_devices\": 2, \"premium\": false", "\"max_devices\": 2, \"premium\": true")) }
        // StandIn.start returns the port of a new server on the copied data, and pointing
        // Cfg.panel there makes the login and status read below use it.
        Cfg.panel = "http://127.0.0.1:${StandIn.start("--data", paid.path)}"
        runBlocking { Repo.login("DEMO1234"); Sync.refreshStatus() }
        assertTrue(Sync.active)
        Store.setPos("m1", 5000)
        assertEquals("Backed up. Your favourites and watch history are saved.", runBlocking { Sync.run(true) })
        // Waiting past a second gives the cleared position a later time than the 5000 already
        // backed up, and the final check expects the second sync to keep that 0.
        Thread.sleep(1100)   // the next second
        Store.setPos("m1", 0)
        runBlocking { Sync.run(true) }
        assertEquals(0L, Store.pos("m1"))
    }
    @Test fun aRefusedRestoreIsTriedAgainNextSessionAndNoPushStartsWhileOneRuns() {
        Store.sp.edit().putBoolean("sync_restored", false).commit()
        Sync.status = JSONObject().put("active", true)
        // A refused restore must leave sync_restored false, which is what lets the next session
        // try it again.
        assertEquals("Cloud sync needs Premium.", runBlocking { Sync.restore(true) })
        assertFalse(Store.sp.getBoolean("sync_restored", false))
        // a push while one runs returns at once: a sent one would have been refused and the status read again
        Sync.busy = true
        try { assertEquals("", runBlocking { Sync.run(true) }); assertTrue(Sync.active) } finally { Sync.busy = false }
    }
}
