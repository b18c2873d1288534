package tv.evvodex.app

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import org.robolectric.annotation.Config

/** Tab 4 (More on phones, Settings on TV) through MainActivity, signed in with DEMO1234 (two lineups). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class SettingsTest {
    /**
     * Parental's pending request, counted failures and lock times are zeroed so that a PIN prompt
     * or lockout from an earlier test does not carry into this one.
     */
    @Before fun fresh() {
        StandIn.usePanel()
        Parental.apply { req = null; fails = 0; lockUntil = 0; until = 0 }
        // Signing in before Driver.start gives the app a saved session, so the screen opens on the
        // shell rather than on the sign-in page.
        runBlocking { Repo.login("DEMO1234") }
    }

    // The objects outlive the test: put back what it changed, then close (and idle) the screen.
    @After fun leave() {
        Player.release(); Repo.config = null; Parental.req = null; Parental.lockSettings = false
        Store.liveFormat = "ts"; Store.refreshH = 4; Store.resumeLast = true; Store.systemId = "main"
        // Profiles a test adds, such as the kids preset, are deleted and main is selected again,
        // so the next test sees only the main profile.
        Profiles.defs.filter { !it.main }.forEach { Profiles.delete(it.id) }; Profiles.select("main"); Profiles.picking = false
        Nav.apply { tab = 0; settingsPage = null; inboxWant = false; vpnOnly = false; signOutAsk = false; clearAsk = false; toast = "" }
        closeAll()
        // the panel's notices came up over the screen (a banner left up takes the next test's OK key)
        Notices.apply { banner = null; pop = null; dialog = null; inbox.clear(); visible = false }
    }

    /** The phone shell on the More tab, showing its list. */
    private fun more(): Driver = Driver.start().also { it.see("Movies"); it.click("More"); it.see("Playback") }

    /** Clicks the first clickable after the text that starts with [t] (an Opt row's switch). */
    private fun Driver.clickAfter(t: String) {
        // Search runs in the order nodes() lists them; if no text starts with t, at is -1 and
        // drop(0) searches from the first node, and first throws when no clickable follows.
        val all = nodes()
        val at = all.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(t) } }
        all.drop(at + 1).first { it.config.contains(SemanticsActions.OnClick) }.config[SemanticsActions.OnClick].action!!.invoke()
        settle(200)
    }

    /**
     * Each entry is opened, its page text checked, then Back must show the list again ("Parental
     * control" is a list row) and the page text must be gone; for example "Account" shows "Demo
     * Household".
     */
    @Test fun opensEachPageAndBackToTheList() {
        val d = more()
        for ((entry, shown) in listOf("Account" to "Demo Household", "Playback" to "Live stream format",
                "Profiles" to "Add another profile", "Playlist groups" to "Put the groups you watch most at the top.",
                "Parental control" to "No PIN set", "Messages" to "Banner time", "Tutorials" to "Short, voiced lessons",
                "Premium" to "Premium isn't active", "Recordings" to "Record live channels", "VPN" to "Amsterdam",
                "About" to "Check now")) {
            d.click(entry); d.see(shown)
            d.key(KeyEvent.KEYCODE_BACK); d.see("Parental control")
            assertFalse(d.shows(shown))
        }
        // a notice opened from outside lands on Messages
        Nav.inboxWant = true; d.settle()
        assertEquals("Messages", Nav.settingsPage)
        // the VPN page alone (the rail's VPN, a required VPN), Back to the list
        Nav.settingsPage = "Vpn"; Nav.vpnOnly = true; d.settle()
        assertFalse(d.shows("Parental control"))
        d.key(KeyEvent.KEYCODE_BACK); d.see("Parental control")
    }

    @Config(qualifiers = "television")
    @Test fun onTvTheMenuSitsBesideThePage() {
        val d = Driver.start(tv = true); d.see("Settings")
        d.click("Settings"); d.see("Demo Household")   // the first page when none is named
        d.click("Parental control"); d.see("No PIN set")
        // On TV the list (Playback) stays beside the page, and the newly opened page replaces the
        // Account page.
        assertTrue(d.shows("Playback") && !d.shows("Demo Household"))
    }

    @Test fun streamFormatRefreshAndResumeAreUsed() {
        val d = more()
        d.click("Playback"); d.see("Live stream format")
        // The format choice changes the URL that Repo.liveUrl builds for a channel, so the switch
        // is checked where it is used.
        d.click("HLS (m3u8)")
        assertTrue(Repo.liveUrl(Repo.channels.first()).endsWith(".m3u8"))
        d.click("8 h")
        // 8 h gives 8 × 3,600,000 = 28,800,000 ms as the live cache lifetime.
        assertEquals(8 * 3600_000L, Repo.LIVE.ttl)
        assertTrue(Store.resumeLast)
        // The switch has no label, so it is reached as the first clickable after its row's text.
        d.clickAfter("Resume the last channel")
        assertFalse(Store.resumeLast)
    }

    @Test fun theSystemsCardSwitchesThePlaylist() {
        val d = more()
        d.click("Account"); d.see("Second lineup")
        assertEquals("main", Repo.sys?.id)
        // Repo.sys moves from "main" to "second", and the toast names the lineup chosen.
        d.click("Second lineup")
        assertEquals("second", Repo.sys?.id)
        assertEquals("Switched to Second lineup", Nav.toast)
    }

    @Test fun protectedSettingsAskForThePin() {
        // The PIN and the lock are set before the activity starts, so the tab opens on the locked
        // card.
        Parental.setPin("1234"); Parental.lockSettings = true
        val d = Driver.start(); d.see("Movies"); d.click("More")
        d.see("Settings are locked")
        d.click("Enter PIN")
        "1234".forEach { d.click(it.toString()) }; d.click("Unlock")
        d.see("Playback")
        assertFalse(d.shows("Settings are locked"))
    }

    @Test fun aProfileWithoutSettingsGetsItsProfileCard() {
        val d = Driver.start(); d.see("Movies")
        // A profile made from the kids preset gets the profile card in place of the settings list
        // (no Playback row).
        val kid = Profile(Profiles.newId(), "Ann").asPreset("kids").also { Profiles.save(it) }
        Profiles.select(kid.id)
        d.click("More"); d.see("Kids profile")
        assertFalse(d.shows("Playback"))
        d.click("Switch profile")
        assertTrue(Profiles.picking)
    }

    @Test fun signsOutFromTheAccountCard() {
        val d = more()
        d.click("Account"); d.see("Demo Household")
        d.click("Sign out")
        // The prompt's confirm button has the same "Sign out" label as the card's button.
        d.see("Sign out of Test TV?")
        d.click("Sign out")
        d.see("Sign in to Test TV")
        assertEquals("", Store.token)
    }

    @Test fun profilesGroupsAndParentalRunTheirActions() {
        val d = more()
        d.click("Profiles"); d.click("Add another profile")
        d.see("Save"); d.click("Cancel")
        d.key(KeyEvent.KEYCODE_BACK)
        d.click("Playlist groups"); d.see("6 groups  ·  0 hidden")
        // Row 2's first clickable is its up arrow, so "UK | Sports" moves to the top of the live
        // groups.
        d.clickAfter("2.  UK | Sports")   // up a place
        assertEquals("UK | Sports", CatPrefs.ordered("live")[0].name)
        d.key(KeyEvent.KEYCODE_BACK)
        d.click("Parental control"); d.click("Set a PIN")
        // The PIN is entered twice, once to set it and once to confirm, each time followed by OK.
        repeat(2) { "1234".forEach { d.click(it.toString()) }; d.click("OK") }
        assertTrue(Parental.check("1234"))
        d.see("PIN is on")
    }
    @Test fun pagesOfFeaturesTurnedOffAreLeftOutAndCannotBeOpenedByName() {
        val d = Driver.start(); d.see("Movies")
        // The copy below reads Repo.config, so the test waits until the config is loaded.
        d.until { Repo.config != null }
        Repo.config = JSONObject(Repo.config.toString()).apply {
            getJSONObject("features").put("tutorials", false).put("vpn", false)
            put("profile_features", JSONObject().put("profiles", "off"))
        }
        // The named page belongs to a feature turned off, so the tab opens on the list (Playback
        // shown) instead of on it.
        Nav.settingsPage = "Tutorials"
        d.click("More"); d.see("Playback")
        assertTrue(d.shows("Premium") && d.shows("Recordings"))
        assertFalse(d.shows("Tutorials") || d.shows("VPN") || d.shows("Profiles"))
    }
}
