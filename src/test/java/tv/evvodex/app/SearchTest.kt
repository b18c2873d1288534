/*
 * Robolectric tests of search results, the search dialog, the quick bar and switching, adding and
 * removing playlists, signed in through Repo against StandIn. fresh clears Repo's session, caches
 * and loads, the disk cache, the guide and the Nav, Quick and Player flags, and stores a fixed did
 * before setup builds the activity. close tears the activity down and waits until Repo and Epg
 * have no work left, so nothing carries into the next test. Suspend work runs through go on the
 * main thread while until turns the paused looper.
 */
package tv.evvodex.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search, the quick bar and playlists, signed in against the stand-in through Repo. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * buildActivity only creates the controller; fresh calls setup once the shared state is
     * cleared.
     */
    private val ctl = Robolectric.buildActivity(ComponentActivity::class.java)
    private val act get() = ctl.get()

    @Before fun fresh() {
        StandIn.usePanel()
        Store.sp.edit().putString("did", "asearchtest00000000000000000001").apply()
        Repo.session = null; Repo.sys = null; Repo.xtLive = null; Repo.xtVod = null; Repo.xtSeries = null
        Repo.mem.clear(); Repo.loads.clear(); Repo.prefetched.clear(); Repo.refreshingKeys.clear()
        listOf("live", "vod", "series").forEach(Repo::clear)
        Disk.clearAll(); Epg.reset()
        Nav.apply { tab = 0; gq = ""; play = null; detail = null; toast = ""; quickOpen = false }
        Quick.apply { barOpen = false; searchOpen = false; plOpen = false; addOpen = false }
        Player.current = null; Player.playing = false
        ctl.setup()
    }

    @After fun close() {
        // Waits up to 30 s for Repo's loads and refreshes and the guide load to end after the
        // player is released.
        ctl.pause().stop().destroy(); Player.release(); idle(40)
        until { Repo.loads.isEmpty() && !Epg.loading && Repo.refreshing == 0 }
    }

    /**
     * The shell's part of the screen: a content tab shows SearchResults while a query is set, and
     * QuickHost sits above (MainActivity.2.kt's Screens and Shell).
     */
    private fun shell() {
        act.setContent {
            AmpTheme {
                Box {
                    // Results show only on tabs 0 to 2, with a non-blank query and no detail open,
                    // so clearing Nav.detail brings them back.
                    if (Nav.tab in 0..2 && Nav.gq.isNotBlank() && Nav.detail == null) SearchResults()
                    QuickHost()
                }
            }
        }
        idle(40)
    }

    /** Runs [block] on the main thread as the app does, turning the paused main looper until it ends. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> go(block: suspend () -> T): T {
        // Main.immediate starts block at once on the test thread, which is the main looper's;
        // anything after its first suspension resumes only as until idles the looper, and
        // getCompleted returns the result or rethrows its failure.
        val d = CoroutineScope(Dispatchers.Main.immediate).async { block() }
        until { d.isCompleted }
        return d.getCompleted()
    }

    private fun until(ok: () -> Boolean) {
        // A 30 s wall-clock deadline; each pass advances the looper 5 ms and sleeps 5 ms so
        // replies from other threads can land, and a timeout lists what the screen shows.
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out; shown: " + texts(act) }
            idle(5); Thread.sleep(5)
        }
    }

    /**
     * Logs in, then loads channels, movies and shows in that order, all through go on the main
     * thread.
     */
    private fun signIn() = go { Repo.login("DEMO1234"); Repo.loadLive(); Repo.loadMovies(); Repo.loadShows() }

    private fun type(label: String, text: String) {
        // Picks the first editable field whose content description contains label, sets its text
        // and settles 40 ms.
        val f = nodes(act).first { it.config.contains(SemanticsActions.SetText) && it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label) }
        f.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)); idle(40)
    }

    /** Types into the search dialog's field (the last one: dialogs come last) and presses its Search button. */
    private fun search(q: String) {
        nodes(act).last { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(q))
        idle(40); click("Search", act, -1)
    }

    @Config(qualifiers = "h1000dp")                     // tall enough for every row of the All tab
    @Test fun searchesFromTheRailAndTheBarAndRanks() {
        signIn(); shell()
        Nav.quickOpen = true; idle(40)                     // the rail's Search item
        assertTrue("Search TV, movies & shows" in texts(act))
        search("en")
        assertEquals("en", Nav.gq); assertFalse(Quick.searchOpen)
        until { "Shows  1" in texts(act) }
        // Tab labels are a name, two spaces and a count, which the regex picks out; All 4 is the
        // sum of TV 2, Movies 1 and Shows 1.
        assertEquals(listOf("All  4", "TV  2", "Movies  1", "Shows  1"), texts(act).filter { Regex(".+  \\d+").matches(it) })
        // the All tab: channels, then the movies' and the shows' rows
        val all = listOf("UK: Sports Arena [FHD]", "XXX Late Night", "MOVIES", "EN - The Long Road (2019)", "SHOWS", "EN - North Station (2020)")
        // Filtering to the expected texts checks only their order: channels first, then the MOVIES
        // and SHOWS headings each before their row.
        assertEquals(all, texts(act).filter { it in all })
        click("Movies  1", act); assertTrue("EN - The Long Road (2019)" in texts(act))
        click("Shows  1", act); assertTrue("EN - North Station (2020)" in texts(act))

        Quick.openBar(); idle(40)                          // the quick bar (menu key)
        click("Search", act, -1)
        search("uk sports")
        until { "TV  2" in texts(act) && Nav.gq == "uk sports" }
        // a prefix match ranks before a name that only holds every word
        click("TV  2", act)
        assertEquals(listOf("UK: Sports Arena [FHD]", "UK: Fox Sports 1 HD"), texts(act).filter { it.startsWith("UK: ") })
    }

    @Test fun opensAChannelAMovieAndAShowFromTheResults() {
        signIn(); shell()
        Nav.gq = "en"; until { "Shows  1" in texts(act) }
        click("UK: Sports Arena [FHD]", act)
        // The play URL is StandIn.base, the live path with the account's name and password, stream
        // id 104 and Store.liveFormat as the extension.
        assertEquals(StandIn.base + "/live/alice/wonder1/104." + Store.liveFormat, Nav.play!!.urls[0])
        assertTrue(Nav.play!!.live)
        Nav.play = null
        click("Movies  1", act); click("EN - The Long Road (2019)", act)
        // Opening a movie sets Nav.detail and moves to tab 1; a show moves to tab 2.
        assertEquals(201, (Nav.detail as Vod).id); assertEquals(1, Nav.tab)
        Nav.detail = null; until { "Shows  1" in texts(act) }
        click("Shows  1", act); click("EN - North Station (2020)", act)
        assertEquals(301, (Nav.detail as Show).id); assertEquals(2, Nav.tab)
    }

    @Test fun clearsTheSearch() {
        signIn(); shell()
        Nav.gq = "en"; until { "Shows  1" in texts(act) }
        click("Clear", act)
        assertEquals("", Nav.gq)
        // No Results for header remains once the query is cleared.
        assertFalse(texts(act).any { it.startsWith("Results for") })
        // the search dialog's Clear does the same
        Nav.gq = "en"; Quick.openSearch(); idle(40)
        click("Clear", act, -1)
        assertEquals("", Nav.gq); assertFalse(Quick.searchOpen)
    }

    @Test fun switchesToAnotherPlaylistAndShowsItsChannels() {
        signIn(); shell()
        Actions.open("Playlist"); idle(40)                 // the rail's Playlist item
        click("Second lineup", act)
        assertFalse(Quick.plOpen)
        assertEquals("second", Repo.sys!!.id); assertEquals("Playlist: Second lineup", Nav.toast)
        // The switch reloads the channel list from the second playlist, ending with ids 101 to
        // 104; a search for kids then finds no channel.
        until { Repo.channels.map { it.id } == listOf(101, 102, 103, 104) }   // bob sees two live categories
        Nav.gq = "kids"; idle(40)
        until { "TV  0" in texts(act) }
    }

    @Test fun addsAnOwnPlaylistRefusesADuplicateAndANinthAndRemovesOne() {
        go { Repo.loginOwn(StandIn.base, "alice", "wonder1") }
        shell()
        Actions.open("Playlist"); idle(40)
        click("Add a playlist", act)
        type("Server", StandIn.base); type("Username", "bob"); type("Password", "builder2")
        click("Add playlist", act)
        // The dialog closes only when the add succeeds, after the panel has answered.
        until { !Quick.addOpen }
        assertEquals(listOf("My playlist", "Playlist 2"), Repo.session!!.systems.map { it.name })
        assertEquals("Playlist 2", Repo.sys!!.name)

        // the same account again, as a playlist link
        Actions.open("Playlist"); idle(40); click("Add a playlist", act)
        click("Playlist link", act)
        // The same server, user and password given as an M3U link must be recognised as the
        // playlist already added.
        type("Link", StandIn.base + "/get.php?username=bob&password=builder2&type=m3u_plus")
        click("Add playlist", act)
        until { "That playlist is already added." in texts(act) }
        click("Cancel", act, -1)

        // a ninth
        val j = JSONObject(Store.sessionJson); val sys = j.getJSONArray("systems")
        // Six copies of the second system, ids own3 to own8, bring the stored session to 8
        // playlists, so the next add is the ninth; copying through toString keeps each put on its
        // own copy.
        for (i in 3..8) sys.put(JSONObject(sys.getJSONObject(1).toString()).put("id", "own$i").put("name", "Playlist $i"))
        Store.sessionJson = j.toString()
        Quick.addOpen = true; idle(40)
        type("Server", StandIn.base); type("Username", "alice"); type("Password", "wonder1")
        click("Add playlist", act)
        until { "You can keep up to 8 playlists. Remove one first." in texts(act) }
        click("Cancel", act, -1)
        // Puts back only the first two systems, so the removal below starts from My playlist and
        // Playlist 2.
        Store.sessionJson = JSONObject(Store.sessionJson).put("systems", JSONArray().put(sys.get(0)).put(sys.get(1))).toString()

        // remove the current one: the first tap arms, the second removes
        Actions.open("Playlist"); idle(40)
        click("Remove current playlist", act)
        // The first tap arms removal and relabels the button with the playlist's name; the second
        // removes it.
        click("Tap again to remove \u201cPlaylist 2\u201d", act)
        assertEquals(listOf("My playlist"), Repo.session!!.systems.map { it.name })
        assertEquals("Removed Playlist 2", Nav.toast); assertFalse(Quick.plOpen)
    }

    @Test fun refreshesTheChannelList() {
        signIn(); shell()
        val before = Disk.file("${Repo.xtLive!!.key}_live_items").lastModified()
        // Sleeping past a second lets the rewritten cache file get a later lastModified even where
        // file times are kept to whole seconds.
        Thread.sleep(1100)
        Quick.openBar(); idle(40)
        click("Refresh channels", act)
        assertFalse(Quick.barOpen)
        // The toast comes after the channel list and guide are fetched again off the main thread,
        // so it is polled.
        until { Nav.toast == "Channels and guide updated" }
        assertTrue(Disk.file("${Repo.xtLive!!.key}_live_items").lastModified() > before)
    }
}
