package tv.evvodex.app

import android.view.KeyEvent
import android.view.View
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
import org.robolectric.shadows.ShadowDialog
import java.net.URL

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
        clearHistory("live")
        act = launch(ComponentActivity::class.java).setup().get()
        act.setContent {
            AmpTheme {
                BackHandler(Nav.play != null, BackOrClosePlayerAction)
                Nav.play?.let { PlayerScreen(it) {} }
                ChannelReport.Host()
            }
        }
        idle()
    }

    @After fun close() {
        ChannelReport.close(); Nav.play = null; idle()
        Player.release(); Env.tv = false; Nav.toast = ""
        closeAll()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> go(block: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.Main.immediate).async { runCatching { block() } }
        until { d.isCompleted }
        return d.getCompleted().getOrThrow()
    }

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

    private fun shown() = views().flatMap { texts(it) }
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
     * The stand-in's placeholder TS ends at once; a live stream that ends reopens on its m3u8
     * alternative, which this build cannot load (no media3 HLS module), so the stream ends in an
     * error that holds back the keys. A stream that plays has none: clear it before a key.
     */
    private fun fine() { Player.error = ""; idle() }

    private val l get() = Repo.channels

    @Test fun opensAChannelAndTheStandInGetsItsStream() {
        val c = l.first()
        playChannel(l, c); idle()
        assertEquals(listOf(Repo.xtLive!!.liveUrl(c.id, "ts"), Repo.xtLive!!.liveUrl(c.id, "m3u8")), Player.current!!.urls)
        until { hits(live(c)) > 0 }
        assertTrue(shown().contains(c.name))
    }

    @Test fun zapsDownAndUpAndFlashesBack() {
        playChannel(l, l[0]); idle()
        fine(); key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(l[1].name, Nav.play!!.title)
        until { hits(live(l[1])) > 0 }
        fine(); key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(l[0].name, Nav.play!!.title)
        fine(); key(KeyEvent.KEYCODE_LAST_CHANNEL)
        assertEquals(l[1].name, Nav.play!!.title)
        assertEquals(listOf(l[1].id, l[0].id), history("live"))
    }

    @Test fun aFailingStreamFallsBackThenOffersRetryAndChangeChannel() {
        val ghost = Chan(999, 99, "Ghost", "", "1", "", "ghost")
        playChannel(l, ghost)
        until { Player.error.isNotEmpty() }
        val tried = hits(live(ghost))   // refused by the stand-in, then the m3u8 alternative
        assertTrue(tried > 0)
        assertTrue(shown().containsAll(listOf("This stream isn't available right now.", "Retry", "Change channel")))
        assertFalse(shown().contains("Report"))
        tap("Retry")
        until { hits(live(ghost)) > tried && Player.error.isNotEmpty() }
        tap("Change channel")
        assertNull(Nav.play)
    }

    @Test fun backClosesTheMenuThenTheChromeThenThePlayer() {
        playChannel(l, l[0]); idle()
        tap("\u2630")
        ShadowDialog.getShownDialogs().last { it.isShowing }.onBackPressed(); idle()
        assertFalse(shown().contains("Back to Guide"))
        assertTrue(shown().contains("\u2630"))
        fine(); act.onBackPressedDispatcher.onBackPressed(); idle()
        assertFalse(shown().contains("\u2630"))
        assertTrue(Nav.play != null)
        act.onBackPressedDispatcher.onBackPressed(); idle()
        assertNull(Nav.play)
    }
}
