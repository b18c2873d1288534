package tv.evvodex.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The Sports tab against the stand-in, signed in to its own playlist alice/wonder1: the events are
 * those its event channels carry in their names (stubs/data.json, categories 5 and 6).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")                     // tall enough for every channel in the picker
class SportsTest {
    private lateinit var screen: ActivityController<ComponentActivity>
    private val act get() = screen.get()

    private fun signIn() {
        val job = MainScope().launch { Repo.loginOwn(StandIn.base, "alice", "wonder1"); Repo.loadLive() }
        idleUntil(30_000) { job.isCompleted }
    }

    @Before fun open() {
        StandIn.usePanel()
        Nav.play = null; Nav.liveId = 0; Nav.pendingSports = null
        signIn()
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        act.setContent { AmpTheme { SportsScreen() } }
        idleUntil { "Bills vs Jets" in texts(act) }
    }

    @After fun close() { screen.pause().stop().destroy(); Nav.play = null; Player.release(); idle() }

    @Test fun showsTheEventsAndFiltersThemBySport() {
        assertTrue(texts(act).containsAll(listOf("All sports", "NFL Game Pass", "UFC | PPV", "Bills vs Jets", "UFC 300 Pereira vs Hill")))
        click("UFC | PPV", act)
        assertTrue("UFC 300 Pereira vs Hill" in texts(act) && "Bills vs Jets" !in texts(act))
        click("All sports", act)
        assertTrue("Bills vs Jets" in texts(act))
    }

    /**
     * Picks the event; SportMatch's blank literals match no channel to it (findChannels fails, so
     * loadChannels gives none), so the picker offers all channels to choose from.
     */
    private fun pickBillsVsJets() {
        click("Bills vs Jets", act)
        idleUntil { "Search all channels" in texts(act) }
        click("Search all channels", act, -1)
        idleUntil { "NFL 01: Bills vs Jets @ 8:15 PM ET" in texts(act) }
    }

    @Test fun aPickedEventOffersChannelsToChooseFrom() {
        pickBillsVsJets()
        assertTrue(texts(act).containsAll(listOf("Broadcast on: NFL 01: Bills vs Jets @ 8:15 PM ET", "UK: World News HD")))
    }

    @Test fun theChosenChannelPlays() {
        pickBillsVsJets()
        click("NFL 01: Bills vs Jets @ 8:15 PM ET", act, -1)
        assertEquals(108, Nav.liveId)
        assertTrue(Nav.play!!.urls[0].startsWith(StandIn.base + "/live/alice/wonder1/108."))
    }

    @Test fun anEventPickedSignedOutIsTakenUpOnceSignedIn() {
        Store.signOut(); Repo.session = null   // as the shell signs out
        click("Bills vs Jets", act)
        assertEquals("Bills vs Jets", Nav.pendingSports?.name)
        signIn()
        act.setContent { AmpTheme { SportsScreen() } }   // the shell comes back after sign-in
        // no channel matched (see pickBillsVsJets), so its picker opens to choose one; nothing plays by itself
        idleUntil { Nav.pendingSports == null && "Search all channels" in texts(act) }
        assertNull(Nav.play)
        click("Search all channels", act, -1)
        idleUntil { "NFL 01: Bills vs Jets @ 8:15 PM ET" in texts(act) }
        click("NFL 01: Bills vs Jets @ 8:15 PM ET", act, -1)
        assertEquals(108, Nav.liveId)
    }
}
