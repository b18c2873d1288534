package tv.evvodex.app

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
import java.net.URL

/** Multiview from the player's settings row (TV) against the stand-in, PlayerScreen hosted as the shell shows it. */
@RunWith(RobolectricTestRunner::class)
class MultiviewTest {
    private lateinit var act: ComponentActivity

    @Before fun open() {
        StandIn.usePanel()
        val d = CoroutineScope(Dispatchers.Main.immediate).async { Repo.login("DEMO1234"); Repo.loadLive() }
        idleUntil(30_000) { d.isCompleted }
        act = launch(ComponentActivity::class.java).setup().get()
        act.setContent { AmpTheme { Nav.play?.let { PlayerScreen(it) {} } } }
        idle()
    }

    @After fun close() {
        Multi.exit(); Nav.play = null; Repo.config = null; idle()
        Player.release(); Env.tv = false; Nav.toast = ""
        closeAll()
    }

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
        assertEquals("Quad needs 4 streams \u00b7 this device handles 2 screens", Nav.toast)
        assertFalse(Multi.on)
        click("Dual view", act)
        assertTrue(Multi.on && Multi.pickFor == 1)
        click(l[1].name, act, -1)
        idleUntil { hits("/live/alice/wonder1/${l[1].id}.ts") > 0 }
        assertEquals(listOf(l[0].id, l[1].id), Multi.slots.map { it.chan?.id })
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        click("Make main", act)
        assertEquals(listOf(l[1].id, l[0].id), Multi.slots.map { it.chan?.id })
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        click("Remove", act)
        // one screen left: back in the single player with it
        assertFalse(Multi.on)
        assertEquals(l[1].name, Nav.play!!.title)
        assertEquals(l[1].name, Player.current!!.title)
    }
}
