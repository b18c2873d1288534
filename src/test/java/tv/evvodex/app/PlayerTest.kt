package tv.evvodex.app

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.C as MC
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.time.Duration

/**
 * The player's jobs against the stand-in, with PlayerScreen hosted as the shell shows it while
 * Nav.play is set (Back through BackOrClosePlayerAction, ChannelReport's host beside it).
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var act: ComponentActivity

    @Before fun open() {
        StandIn.usePanel()
        go { Repo.login("DEMO1234") }
        go { Repo.loadLive() }
        // A cleared live history gives the zap and recents tests an exact expected order.
        clearHistory("live")
        act = launch(ComponentActivity::class.java).setup().get()
        act.setContent {
            AmpTheme {
                // Back is intercepted only while a play request is open; otherwise it falls
                // through to the activity.
                BackHandler(Nav.play != null, BackOrClosePlayerAction)
                Nav.play?.let { PlayerScreen(it) {} }
                ChannelReport.Host()
            }
        }
        idle()
    }

    @After fun close() {
        // Shift.cancel drops a pending time-shift step so it cannot open a stream after this test;
        // idle lets PlayerScreen leave before Player.release.
        ChannelReport.close(); Nav.play = null; Repo.config = null; Shift.cancel(); idle()
        Player.release(); Env.tv = false; Nav.toast = ""
        closeAll()
    }

    /**
     * Runs a suspend block on the main looper and waits for it; runCatching keeps a thrown
     * exception in the result, so getOrThrow rethrows it here on the test thread.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> go(block: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.Main.immediate).async { runCatching { block() } }
        until { d.isCompleted }
        return d.getCompleted().getOrThrow()
    }

    /**
     * Polls for up to 30 s of wall time: each round idles the looper and sleeps 5 ms for real
     * network replies; past the deadline check throws IllegalStateException "timed out".
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(); Thread.sleep(5)
        }
    }

    /** The windows on screen: the activity's, then the dialogs over it. */
    private fun views(): List<View> = listOf(act.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    /**
     * Texts of every window combined, the activity first.
     */
    private fun shown() = views().flatMap { texts(it) }
    /**
     * Clicks in the topmost window holding the label, so an open menu dialog is used before the
     * screen beneath it.
     */
    private fun tap(label: String, long: Boolean = false) =
        click(views().last { v -> texts(v).contains(label) }, label, long)

    private fun key(code: Int) {
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); idle()
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); idle()
    }

    /** Requests the stand-in has had for [path]. */
    private fun hits(path: String) = JSONObject(URL(StandIn.base + "/_test/hits").readText()).optInt(path)

    private fun live(c: Chan, fmt: String = "ts") = "/live/alice/wonder1/${c.id}.$fmt"

    /**
     * Sums the hits of every path under prefix, for requests whose exact path the test does not
     * build.
     */
    private fun hitsUnder(prefix: String): Int {
        val j = JSONObject(URL(StandIn.base + "/_test/hits").readText())
        return j.keys().asSequence().filter { it.startsWith(prefix) }.sumOf { j.getInt(it) }
    }

    /**
     * Read on each use, since setup fills Repo.channels only after the class is constructed.
     */
    private val l get() = Repo.channels

    /** Opens [c] as the guide does and waits for the player to start it. */
    private fun watch(c: Chan) { playChannel(l, c); idle() }

    @Test fun opensAChannelAndTheStandInGetsItsStream() {
        val c = l.first()
        watch(c)
        // A live channel gets both containers, ts first and then m3u8.
        assertEquals(listOf(Repo.xtLive!!.liveUrl(c.id, "ts"), Repo.xtLive!!.liveUrl(c.id, "m3u8")), Player.current!!.urls)
        until { hits(live(c)) > 0 }
        assertTrue(shown().contains(c.name))
    }

    @Test fun zapsDownAndUpAndFlashesBack() {
        watch(l[0])
        // Down zaps to the next channel in the list and Up comes back; LAST_CHANNEL then flips to
        // the previous one, l[1], and the history lists the newest first.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(l[1].name, Nav.play!!.title)
        until { hits(live(l[1])) > 0 }
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(l[0].name, Nav.play!!.title)
        key(KeyEvent.KEYCODE_LAST_CHANNEL)
        assertEquals(l[1].name, Nav.play!!.title)
        assertEquals(listOf(l[1].id, l[0].id), history("live"))
    }

    @Test fun playsAMovieAndAnEpisodeFromWhereTheyStopped() {
        for ((url, key) in listOf(Repo.xtVod!!.vodUrl(201, "mp4") to "mov_201", Repo.xtSeries!!.episodeUrl(3012, "mp4") to "ep_3012")) {
            // A stored position of 42 s under each key, which PlayerScreen must seek to when it
            // starts.
            Store.setPos(key, 42_000)
            Nav.play = PlayReq("Title", listOf(url), posKey = key)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))   // a frame: PlayerScreen starts it
            assertTrue(Player.get().currentPosition in 42_000L..45_000L)   // the stand-in's file is an hour long
            until { hits(URL(url).path) > 0 }
            // The request is closed between the two items so the second starts from its own key.
            Nav.play = null; idle()
        }
    }

    @Test fun picksAudioAndSubtitleTracksAndThePictureSize() {
        watch(l[0])
        until { Player.tracks != null }   // the stream's own tracks (one ID3) have come
        // A one-format group marked handled and unselected, which is enough for the track menus to
        // list it.
        fun grp(mime: String, lang: String) = Tracks.Group(
            TrackGroup(Format.Builder().setSampleMimeType(mime).setLanguage(lang).build()),
            false, intArrayOf(MC.FORMAT_HANDLED), booleanArrayOf(false))
        val fr = grp(MimeTypes.AUDIO_AAC, "fr")
        val de = grp(MimeTypes.TEXT_VTT, "de")
        // Setting Player.tracks by hand offers English and French audio and German subtitles; idle
        // recomposes the menus.
        Player.tracks = Tracks(listOf(grp(MimeTypes.AUDIO_AAC, "en"), fr, de)); idle()
        // French is audio but is picked through the CC menu, so that menu lists audio tracks too.
        tap("CC"); tap("French")
        assertTrue(Player.get().trackSelectionParameters.overrides.containsKey(fr.mediaTrackGroup))
        tap("CC"); tap("German")
        val p = Player.get().trackSelectionParameters
        assertTrue(p.overrides.containsKey(de.mediaTrackGroup))
        // Picking a subtitle must also re-enable the text track type and save the choice in Store.
        assertFalse(p.disabledTrackTypes.contains(MC.TRACK_TYPE_TEXT))
        assertTrue(Store.ccOn); assertEquals("de", Store.ccLang)
        Env.tv = true
        key(KeyEvent.KEYCODE_MENU)   // on TV Menu opens the player settings row
        tap("Picture size")
        // After one press the mode index is 1, shown as Zoom and applied to the PlayerView's
        // resize mode.
        assertEquals(1, Player.picture)
        assertEquals("Picture size: Zoom", Nav.toast)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView(act.window.decorView)!!.resizeMode)
    }

    /**
     * Depth-first search of the view tree for the first PlayerView.
     */
    private fun playerView(v: View): PlayerView? = v as? PlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }

    @Test fun aFailingStreamRetriesFallsBackThenOffersRetryChangeChannelAndReport() {
        Store.liveFormat = "m3u8"   // the m3u8 first: this build can't open it, so the ts plays
        playChannel(l, l[0])
        until { hits(live(l[0])) > 0 }
        // An empty error means the fallback to ts played without surfacing a failure.
        assertEquals("", Player.error)
        Store.liveFormat = "ts"
        val ghost = Chan(999, 99, "Ghost", "", "1", "", "ghost")   // the stand-in refuses it
        playChannel(l, ghost)
        until { Player.error.isNotEmpty() }
        assertTrue(hits(live(ghost)) >= 6)   // the first try and five reconnects
        assertTrue(shown().containsAll(listOf("This stream isn't available right now.", "Retry", "Change channel")))
        // After only one failed round, Report stays hidden.
        assertFalse(shown().contains("Report"))
        repeat(3) {
            val r = Player.rounds
            // The loop waits for rounds to rise, so each tap starts a new round rather than
            // landing in a running one.
            tap("Retry")   // keeps the round count: each spent round adds one
            until { Player.rounds > r }
        }
        assertEquals(4, Player.rounds)   // Report shows from here where the panel allows channel reports
        tap("Change channel")
        // Change channel closes the play request.
        assertNull(Nav.play)
    }

    @Test fun backClosesTheMenuThenTheChromeThenThePlayer() {
        watch(l[0])
        tap("\u2630")
        // Back on the menu dialog closes only the dialog, and the chrome stays.
        ShadowDialog.getShownDialogs().last { it.isShowing }.onBackPressed(); idle()
        assertFalse(shown().contains("Back to Guide"))
        assertTrue(shown().contains("\u2630"))
        // The next Back hides the chrome but keeps the player open.
        act.onBackPressedDispatcher.onBackPressed(); idle()
        assertFalse(shown().contains("\u2630"))
        assertTrue(Nav.play != null)
        // The third Back clears the play request.
        act.onBackPressedDispatcher.onBackPressed(); idle()
        assertNull(Nav.play)
    }

    /** Opens the live panel (time controls and recents) with OK, as a live OK with the panel closed does. */
    private fun panel() { if ("RECENTLY VIEWED" !in shown()) key(KeyEvent.KEYCODE_DPAD_CENTER) }

    @Config(qualifiers = "w1920dp-h1080dp")   // wide enough for every chip of the row to compose
    @Test fun theRecentsRowTunesRemovesAndClears() {
        // Two zaps from l[0] give the history newest first: l[2], l[1], l[0].
        watch(l[0]); key(KeyEvent.KEYCODE_DPAD_DOWN); key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf(l[2].id, l[1].id, l[0].id), history("live"))
        // Tuning l[0] from the row moves it to the front, so removing l[1] below leaves l[0] and
        // then l[2].
        panel(); tap(l[0].name)
        assertEquals(l[0].name, Nav.play!!.title)
        panel(); tap(l[1].name, long = true); tap("Remove")
        assertEquals(listOf(l[0].id, l[2].id), history("live"))
        // Clear empties the history and confirms it with a toast.
        panel(); tap("Clear")
        assertEquals(emptyList<Int>(), history("live"))
        assertEquals("Watch history cleared", Nav.toast)
    }

    /** Runs the 650 ms settling delay of a time-shift step on the looper clock, then the stream it opens. */
    private fun settle() {
        // 700 ms of looper time passes the 650 ms delay; until then waits for the opened stream to
        // clear Shift.target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        until { Shift.target == null }
    }

    @Test fun pausesLiveShiftsBackAndForwardThenGoesLive() {
        // Time-shift is tried on a channel whose arch is above 0.
        val c = l.first { it.arch > 0 }
        watch(c)
        Player.handleKey(KeyEvent.KEYCODE_MEDIA_PAUSE)   // as MainActivity passes media keys
        assertTrue(Player.pausedAt > 0)
        // Baseline of time-shift hits before any step, so the later wait detects a new request.
        val ts = hitsUnder("/timeshift/")
        key(KeyEvent.KEYCODE_DPAD_LEFT); key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(Shift.target!! >= 120)   // quick steps add up before a stream opens
        settle()
        val back = Player.behind
        // Two left steps put the player at least 120 s behind live and give the request a positive
        // shift.
        assertTrue(back >= 120 && Nav.play!!.shift > 0)
        until { hitsUnder("/timeshift/") > ts }
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        settle()
        // One right step reduces the lag but keeps it at 60 s or more.
        assertTrue(Player.behind in 60 until back)
        panel(); tap("LIVE")
        assertEquals(0L, Nav.play!!.shift)
        // LIVE returns to shift 0 and to the plain live URLs, ts then m3u8.
        assertEquals(listOf(live(c), live(c, "m3u8")), Nav.play!!.urls.map { URL(it).path })
    }

    @Test fun theMenuStarsTheChannelAndSendsAChannelReport() {
        go { Repo.loadConfig() }
        val c = l[0]
        watch(c)
        // The current state decides which label the menu shows, so the test passes from either
        // starting state.
        val fav = Repo.isFav(c.id)
        tap("\u2630"); tap(if (fav) "Remove Favorite" else "Add to Favorites")
        assertEquals(!fav, Repo.isFav(c.id))
        tap("Report channel issue")
        until { shown().contains("Picture freezes") }
        // Baseline count, so exactly one new report can be detected.
        val sent = hits("/api/v1/channelreport")
        tap("Picture freezes"); tap("Send report")
        until { !ChannelReport.open }
        assertEquals(sent + 1, hits("/api/v1/channelreport"))
        // The snapshot keeps the reported channel's name after the dialog has closed.
        assertEquals(c.name, ChannelReport.snap!!.chanName)
    }
}
