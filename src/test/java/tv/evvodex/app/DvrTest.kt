package tv.evvodex.app

import android.net.Uri
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** Recording from the player's menu against the stand-in, with the Recordings page under the player and Dvr's host beside it. */
@RunWith(RobolectricTestRunner::class)
class DvrTest {
    private lateinit var act: ComponentActivity

    @Before fun open() {
        StandIn.usePanel()
        // The three loads run in order inside one coroutine on the main looper, and idleUntil
        // pumps it for up to 30 s; a thrown exception also completes the Deferred, so this wait
        // does not report a failure.
        val d = CoroutineScope(Dispatchers.Main.immediate).async { Repo.login("DEMO1234"); Repo.loadConfig(); Repo.loadLive() }
        idleUntil(30_000) { d.isCompleted }
        act = launch(ComponentActivity::class.java).setup().get()
        act.setContent { AmpTheme { Box { Column { RecordingsPage() }; Nav.play?.let { PlayerScreen(it) {} }; Dvr.Host() } } }
        idleUntil { Sync.status != null }   // the page asked premium/status: unpaid
    }

    @After fun close() {
        // Order matters: stop the recording, clear the state the screens read, idle so
        // PlayerScreen leaves the composition, and only then release the player.
        Dvr.stop(); Sync.status = null; Nav.play = null; Repo.config = null; idle()
        Player.release(); Nav.toast = ""
        closeAll()
    }

    private fun hits(path: String) = JSONObject(URL(StandIn.base + "/_test/hits").readText()).optInt(path)
    /**
     * Activity window first, then the showing dialogs, so tap's last match picks an open menu over
     * the screen beneath it.
     */
    private fun views(): List<View> = listOf(act.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
    private fun tap(label: String) = click(views().last { label in texts(it) }, label)

    @Test fun recordsFromTheMenuThenPlaysAndDeletesTheRecording() {
        val c = Repo.channels[0]
        assertTrue("PREMIUM NEEDED" in texts(act))
        playChannel(Repo.channels, c); idle()
        tap("\u2630"); tap("Record")
        assertEquals("This is a Premium feature \u2014 see Settings > Premium.", Nav.toast)
        // Unpaid, the Record item only toasts and creates no recording.
        assertNull(Dvr.rec)
        Sync.status = JSONObject().put("active", true)   // paid: only a test sets it
        tap("\u2630"); tap("Record")
        tap("I understand, record")   // the warning, once per device; the panel gets the consent
        // Kept here because Dvr.rec becomes null on stop while the file must outlive it.
        val f = Dvr.rec!!.file
        idleUntil { f.length() > 0 }
        idleUntil { hits("/api/v1/dvr/consent") == 1 }
        tap("\u2630"); tap("Stop recording")
        assertNull(Dvr.rec)
        // The list shows the file name without .ts and with underscores as spaces, e.g. News_1.ts
        // is listed as News 1.
        val name = f.name.removeSuffix(".ts").replace('_', ' ')
        idleUntil { name in texts(act) }
        // The player is closed so that only the Recordings page is on screen when its buttons are
        // clicked.
        Nav.play = null; idle()
        click("Play", act)
        // A recording plays as a single file URI, not as the live stream URLs.
        assertEquals(listOf(Uri.fromFile(f).toString()), Player.current!!.urls)
        Nav.play = null; idle()
        // Delete asks first; the second click confirms.
        click("Delete", act); click("Delete?", act)
        assertFalse(f.exists())
        idleUntil { name !in texts(act) }
    }

    /**
     * Starts a recording directly, without the menu, premium prompt or consent dialog: it sets
     * paid status, builds the first channel's live ts URL and calls Dvr.start.
     */
    private fun rec(): PlayReq {
        Sync.status = JSONObject().put("active", true)
        val c = Repo.channels[0]
        val r = PlayReq(c.name, listOf(Repo.xtLive!!.liveUrl(c.id, "ts")), live = true)
        Dvr.start(r, c); assertNotNull(Dvr.rec)
        return r
    }

    @Test fun stopsByItselfAtTheTimeLimitOnLowSpaceOnAFailedWriteAndOnAnotherStream() {
        // The test expects dvr_max_min to be read as a limit in minutes, so the toast below says 1
        // min.
        Store.sp.edit().putInt("dvr_max_min", 1).apply()
        val r = rec()
        Player.retry(r); idle(14_000)   // a retry of the same stream keeps it, 56 s in
        assertNotNull(Dvr.rec)
        // A further 1.5 s of looper time is enough for the limit to trip.
        idle(1_500)
        assertNull(Dvr.rec); assertEquals("Recording stopped after 1 min", Nav.toast)
        Store.sp.edit().putInt("dvr_max_min", 0).apply()
        // The label of the volume the recording went to is kept for the expected toast.
        val label = rec().let { Dvr.rec!!.vol.label }
        // A minimum of 1L shl 40 MB is more free space than any volume has; 400 ms of looper time
        // lets the space check stop the recording.
        Repo.config!!.put("dvr", JSONObject().put("min_free_mb", 1L shl 40)); idle(400)
        assertNull(Dvr.rec); assertEquals("Recording stopped: $label is nearly full", Nav.toast)
        Repo.config!!.remove("dvr")
        // A write failure stops the recording at once and puts its message into the toast.
        rec(); Dvr.onWriteFailed("No space left")
        assertNull(Dvr.rec); assertEquals("Recording stopped: No space left", Nav.toast)
        // Playing a different request stops the recording, unlike the retry of the same stream
        // above.
        rec(); Dvr.onPlay(PlayReq("B", listOf(StandIn.base + "/b.ts")))
        assertNull(Dvr.rec)
    }

    @Test fun refusesStorageWithoutRoomAndDeletingTheRunningRecordingStopsIt() {
        rec()
        // The listed item for the running recording is found by its file.
        val i = Dvr.items().first { x -> x.file == Dvr.rec!!.file }
        Dvr.delete(i)
        assertNull(Dvr.rec); assertFalse(i.file.exists())
        // With that minimum, no volume qualifies when Dvr picks one itself.
        Repo.config!!.put("dvr", JSONObject().put("min_free_mb", 1L shl 40))
        Dvr.start(PlayReq("A", listOf("x")), Repo.channels[0])
        assertEquals("No storage with room to record", Nav.toast)
        Dvr.choose(i.vol)   // chosen by hand, still too small
        Dvr.start(PlayReq("A", listOf("x")), Repo.channels[0])
        // After a manual choice, the refusal names that volume's shortfall as Dvr.tooSmall formats
        // it.
        assertEquals("Can't record: " + Dvr.tooSmall(i.vol), Nav.toast)
        assertNull(Dvr.rec)
    }
}
