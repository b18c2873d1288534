package tv.evvodex.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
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
        val d = CoroutineScope(Dispatchers.Main.immediate).async { Repo.login("DEMO1234"); Repo.loadConfig() }
        idleUntil(30_000) { d.isCompleted }
        act = launch(ComponentActivity::class.java).setup().get()
        act.setContent { AmpTheme { VpnPage() } }
    }

    @After fun close() {
        Vpn.busy = false; Vpn.status = ""; Vpn.profiles = emptyList(); Vpn.loaded = false; Vpn.ping.clear()
        Repo.config = null; Nav.toast = ""
        closeAll()
    }

    @Test fun listsServersWithPingStarsOneAndConnectsUpToTheConsent() {
        idleUntil { Vpn.ping.size == 2 }
        val t = texts(act)
        assertTrue(t.containsAll(listOf("Amsterdam", "London", "NL", "GB", "${Vpn.ping[1]} ms")))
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
}
