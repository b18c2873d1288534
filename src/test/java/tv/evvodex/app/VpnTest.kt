/*
 * Robolectric tests of the VPN settings page. Before composing VpnPage, open signs in and loads
 * the config on the main dispatcher, waiting up to 30 s for that to finish.
 * ShadowVpnService.setPrepareResult makes preparing the VPN return a consent intent, so a connect
 * attempt ends by starting that activity for a result, which the test reads back from the
 * activity's shadow. The Vpn, Nav and Store values persist across tests, so close resets all of
 * them.
 */
package tv.evvodex.app

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The VPN settings page against the stand-in's servers, up to Android's VPN consent. */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private lateinit var act: ComponentActivity

    @Before fun open() {
        StandIn.usePanel()
        // login runs before loadConfig inside one coroutine, which starts at once on the main
        // dispatcher.
        val d = CoroutineScope(Dispatchers.Main.immediate).async { Repo.login("DEMO1234"); Repo.loadConfig() }
        idleUntil(30_000) { d.isCompleted }
        act = launch(ComponentActivity::class.java).setup().get()
        act.setContent { AmpTheme { VpnPage() } }
    }

    @After fun close() {
        Vpn.busy = false; Vpn.status = ""; Vpn.profiles = emptyList(); Vpn.loaded = false; Vpn.ping.clear()
        Repo.config = null; Nav.toast = ""; Nav.play = null; Nav.settingsPage = null; Nav.vpnOnly = false; Nav.tab = 0
        Store.putSet("vpn_favs", emptySet())
        closeAll()
    }

    @Test fun listsServersWithPingStarsOneAndConnectsUpToTheConsent() {
        // Two ping results mean both listed servers have answered.
        idleUntil { Vpn.ping.size == 2 }
        val t = texts(act)
        assertTrue(t.containsAll(listOf("Amsterdam", "London", "NL", "GB", "${Vpn.ping[1]} ms")))
        // A long press toggles the favourite. London's id is stored as the string "2".
        click(act.window.decorView, "London", long = true)
        assertEquals("London added to favourites", Nav.toast)
        assertEquals(setOf("2"), Vpn.favs())
        val consent = Intent("android.net.VpnService.CONSENT")
        ShadowVpnService.setPrepareResult(consent)   // this device has not allowed the app's VPN yet
        click("Amsterdam", act)
        idleUntil { shadowOf(act).peekNextStartedActivityForResult() != null }
        assertEquals(consent, shadowOf(act).nextStartedActivityForResult.intent)
        assertEquals("Connecting to Amsterdam\u2026", Vpn.status)
    }

    @Test fun favouritesSortFirstThenPingAndFastestPicksTheLowestAnsweringWireGuard() {
        idleUntil { Vpn.ping.size == 2 }
        // The destructuring depends on the servers arriving in the order Amsterdam, then London.
        val (nl, gb) = Vpn.profiles.map { it.copy(host = "") }   // no host: the pings below stay
        Vpn.profiles = listOf(VpnProfile(3, "Paris", "wireguard", "FR"), nl, gb)
        // With -1 standing for no answer, the list sorts by ping with Paris last: London at 5,
        // Amsterdam at 40, then Paris. A favourite goes above all of them.
        Vpn.ping.putAll(mapOf(3 to -1, 1 to 40, 2 to 5))
        fun order() = idle().let { texts(act).filter { it in setOf("Paris", "Amsterdam", "London") } }
        assertEquals(listOf("London", "Amsterdam", "Paris"), order())
        Vpn.toggleFav(3)
        assertEquals(listOf("Paris", "London", "Amsterdam"), order())
        Vpn.toggleFav(3)
        assertEquals(listOf("London", "Amsterdam", "Paris"), order())
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService.CONSENT"))
        Vpn.connectFastest(act)   // London is faster but not WireGuard, Paris does not answer
        idleUntil { shadowOf(act).peekNextStartedActivityForResult() != null }
        assertEquals("Connecting to Amsterdam\u2026", Vpn.status)
        // Passing RESULT_CANCELED with the recorded request code ends the attempt, which sets the
        // permission message and clears busy.
        Vpn.onActivityResult(act, shadowOf(act).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED)
        assertEquals("VPN permission was not granted.", Vpn.status)
        assertFalse(Vpn.busy)
        // With no servers, connectFastest stops at a status message and starts nothing.
        Vpn.profiles = emptyList(); Vpn.connectFastest(act); idle()
        assertEquals("No servers available right now.", Vpn.status)
        Vpn.disconnect(act); idle()   // no tunnel of the app's own: the OpenVPN app holds it
        assertEquals("Open your OpenVPN app to disconnect.", Vpn.status)
    }

    @Test fun theForcedVpnBlocksATuneWithTheToastUntilNoServerIsLeft() {
        idleUntil { Vpn.loaded }
        // With force set in the config, a silent check reports blocked but leaves the toast empty.
        Repo.config!!.put("vpn", JSONObject().put("force", true))
        assertTrue(Vpn.blocked(silent = true)); assertEquals("", Nav.toast)
        Nav.play = PlayReq("A", listOf("x"))
        // A non-silent check shows the toast, opens More › VPN on tab 4 in vpnOnly mode, and drops
        // the pending play request.
        assertTrue(Vpn.blocked())
        assertEquals("Your provider requires the VPN. Connect it under More \u203a VPN.", Nav.toast)
        assertTrue(Nav.settingsPage == "Vpn" && Nav.vpnOnly && Nav.tab == 4); assertNull(Nav.play)
        Vpn.profiles = emptyList()   // nothing to connect to: let it through
        assertFalse(Vpn.blocked())
    }
}
