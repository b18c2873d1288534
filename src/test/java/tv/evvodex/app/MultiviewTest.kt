package tv.evvodex.app

import android.app.ActivityManager
import android.content.Context
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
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
import java.net.URL

/** Multiview from the player's settings row (TV) against the stand-in, PlayerScreen hosted as the shell shows it. */
@RunWith(RobolectricTestRunner::class)
class MultiviewTest {
    private lateinit var act: ComponentActivity

    @Before fun open() {
        StandIn.usePanel()
        // Both loads run in order on the main looper, and the wait allows up to 30 s.
        val d = CoroutineScope(Dispatchers.Main.immediate).async { Repo.login("DEMO1234"); Repo.loadLive() }
        idleUntil(30_000) { d.isCompleted }
        act = launch(ComponentActivity::class.java).setup().get()
        act.setContent { AmpTheme { Nav.play?.let { PlayerScreen(it) {} } } }
        idle()
    }

    @After fun close() {
        // Multiview is left first so its tiles stop before the request and config are cleared;
        // caps are cleared so one test's limits do not carry into the next.
        Multi.exit(); Multi.caps.clear(); Nav.play = null; Repo.config = null; idle()
        Player.release(); Env.tv = false; Nav.toast = ""
        closeAll()
    }

    /**
     * A full press, down then up, with the looper idled after each half so the down is handled
     * before the up arrives.
     */
    private fun key(code: Int) {
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); idle()
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); idle()
    }

    private fun hits(path: String) = JSONObject(URL(StandIn.base + "/_test/hits").readText()).optInt(path)

    @Test fun picksALayoutFillsTheTilesMakesOneMainRemovesOneAndLeaves() {
        val l = Repo.channels
        Env.tv = true
        playChannel(l, l[0]); idle()
        key(KeyEvent.KEYCODE_MENU)
        click("Multiview", act)
        // this device (a small memory class) shows two screens: the tile only says why
        click("Quad", act)
        // The refusal only toasts, and multiview stays off.
        assertEquals("Quad needs 4 streams \u00b7 this device handles 2 screens", Nav.toast)
        assertFalse(Multi.on)
        click("Dual view", act)
        // Dual view turns multiview on with the playing channel in tile 0 and waits for a pick for
        // tile 1.
        assertTrue(Multi.on && Multi.pickFor == 1)
        click(l[1].name, act, -1)
        idleUntil { hits("/live/alice/wonder1/${l[1].id}.ts") > 0 }
        assertEquals(listOf(l[0].id, l[1].id), Multi.slots.map { it.chan?.id })
        // Right selects the second tile, OK opens its actions, and Make main swaps it into slot 0.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        click("Make main", act)
        assertEquals(listOf(l[1].id, l[0].id), Multi.slots.map { it.chan?.id })
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // Removing one of the two tiles leaves a single screen.
        click("Remove", act)
        // one screen left: back in the single player with it
        assertFalse(Multi.on)
        assertEquals(l[1].name, Nav.play!!.title)
        assertEquals(l[1].name, Player.current!!.title)
    }

    /**
     * Sets the memory class (in MB) and the low-RAM flag on the ActivityManager shadow; the
     * assertions below show how Multi.devMax follows them.
     */
    private fun mem(cls: Int, low: Boolean = false) =
        shadowOf(AmpApp.ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).run { setMemoryClass(cls); setIsLowRamDevice(low) }

    @Test fun layoutsTileTheScreenAndTheDpadMovesToTheNearestTileStoppingAtTheEdge() {
        // True when two [x, y, w, h] rectangles overlap by more than 1e-4 on both axes, so tiles
        // that only share an edge do not count.
        fun over(a: FloatArray, b: FloatArray) = a[0] < b[0] + b[2] - 1e-4f && b[0] < a[0] + a[2] - 1e-4f && a[1] < b[1] + b[3] - 1e-4f && b[1] < a[1] + a[3] - 1e-4f
        for (l in Lay.entries) {
            val r = layRects(l)
            assertEquals(l.n, r.size)
            // Every rectangle must lie in the unit square, with 1e-4 of slack for float sums.
            assertTrue(r.all { it[0] >= 0f && it[1] >= 0f && it[0] + it[2] <= 1.0001f && it[1] + it[3] <= 1.0001f })
            for (i in r.indices) for (j in 0 until i) assertEquals("$l $i/$j", l == Lay.PIP, over(r[i], r[j]))   // only PiP lies over the main
        }
        // MASTER with four empty slots; the expected moves show one big tile at 0 with small ones
        // beside it.
        Multi.lay = Lay.MASTER; Multi.sel = 0; repeat(4) { Multi.slots.add(Slot()) }
        // Each pair is a D-pad step (dx, dy): right from 0 gives 2, up gives 1, up again stays at
        // 1 (top edge), right stays at 1, and left returns to 0.
        val sel = listOf(1 to 0, 0 to -1, 0 to -1, 1 to 0, -1 to 0).map { (dx, dy) -> Multi.move(dx, dy); Multi.sel }
        assertEquals(listOf(2, 1, 1, 1, 0), sel)   // right of the big tile: the middle small one
    }

    @Test fun screensByDeviceMemoryAndLayoutsBeyondTheLinesStreamsAreRefused() {
        // Class 192 allows four screens on a phone but two on a TV, 256 gives four on a TV, and a
        // low-RAM device gets two even at 512.
        mem(192); assertEquals(4, Multi.devMax)
        Env.tv = true; assertEquals(2, Multi.devMax)   // a TV needs more
        mem(256); assertEquals(4, Multi.devMax)
        mem(512, low = true); assertEquals(2, Multi.devMax)
        mem(256)
        // Each source's playlist gets a cap of one stream, so the line's total equals the number
        // of sources.
        Repo.liveSources().forEach { Multi.caps[it.second.key] = 1 }
        val t = Repo.liveSources().size
        // The pair holds whether the layout is allowed and the reason shown when it is not.
        assertEquals(false to "needs 4 streams \u00b7 your line allows $t streams", Multi.layNote(Lay.QUAD))
    }

    @Test fun aFullPlaylistRefusesAPickAndRemovingTheMainTilePromotesAnother() {
        // 256 gives four screens, so device memory does not limit Quad here.
        mem(256)
        val l = Repo.channels; val x = Repo.xtLive!!; val srcs = Repo.liveSources()
        Multi.enter(Lay.QUAD, l[0], x)
        idleUntil { Multi.caps[x.key] == 2 }   // the provider allows this playlist 2 streams
        channelPickerPick(x, 1, srcs, {}, l[1])
        channelPickerPick(x, 2, srcs, {}, l[2])
        // Tile 2 would be a third stream on a two-stream playlist, so the pick is refused with a
        // toast naming the source.
        assertEquals(srcs[0].first + " has no stream free", Nav.toast)
        // With the cap raised by hand, the same pick succeeds; the fourth tile stays empty (null).
        Multi.caps[x.key] = 3
        channelPickerPick(x, 2, srcs, {}, l[2])
        assertEquals(listOf(l[0].id, l[1].id, l[2].id, null), Multi.slots.map { it.chan?.id })
        // Removing the main tile keeps multiview (false) and moves the selection to tile 1.
        assertFalse(Multi.remove(0))
        assertEquals(1, Multi.sel)
        assertTrue(Multi.remove(1))   // one tile left: leave multiview
    }
}
