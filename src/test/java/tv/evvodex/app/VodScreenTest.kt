/*
 * Robolectric tests of the movie and show screens against StandIn's panel, signed in with the
 * panel's config, movies and shows loaded before any screen opens. Most tests compose VodScreen
 * alone through host. One starts the full shell through Driver and switches tabs by setting
 * Nav.tab. Clicks and the search field's SetText action drive the screens, and results are read as
 * flattened texts, with grid picking out poster titles. Nav, Repo, Env and Profiles are shared
 * objects, so close and each test's finally block put them back for the next test.
 */
package tv.evvodex.app

import android.app.Dialog
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Movies and shows as tabs 1 and 2 show them, signed in against the stand-in. [host] stands in for
 * the shell (MainActivity's Screens calls VodScreen(tab == 1); the detail page is VodScreen's own
 * while Nav.detail is set).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class VodScreenTest {
    /**
     * Clearing Repo's memory, its loads, each of the three kinds and Disk before signing in means
     * nothing cached by an earlier test is served. The four loads then run one after another
     * inside a single go block.
     */
    @Before fun signIn() {
        StandIn.usePanel(); Cfg.uid = "standin"
        // Env.tv = true makes every test here run as on a TV; close sets it back to false.
        Nav.detail = null; Nav.play = null; Nav.toast = ""; Env.tv = true
        Repo.mem.clear(); Repo.loads.clear(); listOf("live", "vod", "series").forEach(Repo::clear); Disk.clearAll()
        go { Repo.login("DEMO1234"); Repo.loadConfig(); Repo.loadMovies(); Repo.loadShows() }
    }

    // Closes the screens, so their compositions do not keep reacting to Nav in the next test, and
    // drops the config the sign-in loaded.
    @After fun close() { Nav.detail = null; Nav.tab = 0; Nav.play = null; Env.tv = false; closeAll(); Repo.config = null }

    /**
     * Launches a bare ComponentActivity that holds only VodScreen. It returns the decor view once
     * any text shows, which means the first composition has drawn. The movies flag chooses between
     * the movie and show screens.
     */
    private fun host(movies: Boolean): View {
        val act = launch(ComponentActivity::class.java).setup().get()
        act.setContent { AmpTheme { VodScreen(movies) } }
        until { idle(); texts(act.window.decorView).isNotEmpty() }
        return act.window.decorView
    }

    /**
     * getCompleted is experimental API, so it needs the opt-in; it is only read after until has
     * seen isCompleted.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> go(block: suspend () -> T): T {
        // Main.immediate starts the block at once on the test's main thread. runCatching makes the
        // Deferred complete with a Result, so getOrThrow rethrows the block's own exception.
        val d = CoroutineScope(Dispatchers.Main.immediate).async { runCatching { block() } }
        until { d.isCompleted }
        return d.getCompleted().getOrThrow()
    }

    /**
     * Polls for up to 20 s, idling the main looper and sleeping 5 ms between checks. If the
     * condition already holds, it returns without idling at all. When time runs out, check throws
     * IllegalStateException("timed out").
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; idle(); Thread.sleep(5) }
    }

    /** Poster titles of the grid: the texts after the "N titles" header up to a notice banner, without rating lines and the request row. */
    private fun grid(v: View): List<String> {
        // With texts [..., "4 titles", "Ice Giants", "★ 7.1", ...], indexOfLast finds the header
        // and the titles follow it. With no header, i is -1 and nothing is dropped. With no
        // banner, takeWhile compares against null and runs to the end.
        val t = texts(v)
        val i = t.indexOfLast { it == "from your playlist" || it.matches(Regex("\\d+ titles?")) }
        return t.drop(i + 1).takeWhile { it != Notices.banner?.title }.filterNot { it.startsWith("\u2605") || it.startsWith("Not here?") }
    }

    /**
     * Takes the most recently created dialog, so it fails if that dialog has already been
     * dismissed.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    /**
     * Only spaces are encoded, as %20; any other character goes into the query as it is.
     */
    private fun requested(kind: String, title: String) =
        go { Net.panel("requests/info?kind=$kind&title=" + title.replace(" ", "%20")) }.getJSONArray("requested")

    /** Tabs 1 and 2 of MainActivity on a TV. */
    @Test fun browsesMoviesAndShowsByCategoryRecentMyListAndRecentlyViewed() {
        // Expected below: My list holds only 203, "Paper Boats (2015)", and Recently Viewed only
        // 202, "Quiet Harbour [4K]".
        Repo.toggleMy("vod", 203); addHistory("movie", 202)
        Nav.tab = 1
        // Nav.tab is set before the shell starts, so it opens on the movies tab. Setting Nav.tab =
        // 2 later switches tabs without a relaunch.
        val d = Driver.start(tv = true)
        val v = d.activity.window.decorView
        d.until { "Ice Giants" in texts(v) }
        assertEquals(listOf("Ice Giants", "EN - The Long Road (2019)", "Quiet Harbour [4K]", "Paper Boats (2015)"), grid(v))
        click(v, "Movies | Family")
        assertTrue(texts(v).containsAll(listOf("Movies | Family", "2 titles")))
        assertEquals(listOf("Paper Boats (2015)", "Ice Giants"), grid(v))
        click(v, "My list"); assertEquals(listOf("Paper Boats (2015)"), grid(v))
        click(v, "Recently Viewed"); assertEquals(listOf("Quiet Harbour [4K]"), grid(v))
        Nav.tab = 2
        d.until { "Series | Comedy" in texts(v) }
        click(v, "Series | Comedy"); assertEquals(listOf("Flat Share"), grid(v))
        click(v, "All shows"); assertEquals(listOf("EN - North Station (2020)", "Flat Share"), grid(v))
    }

    @Test fun filtersByAQueryAndClearsIt() {
        val v = host(true)
        // The first node with a SetText action is taken as the search field, and its action is
        // called directly, as typing would be.
        nodes(v).first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!(AnnotatedString("harbour"))
        idle()
        assertEquals(listOf("Quiet Harbour [4K]"), grid(v).take(1))
        assertTrue(texts(v).containsAll(listOf("Results for \u201charbour\u201d", "1 title", "Not here? Request \u201charbour\u201d")))
        // a title not among the results can still be asked for
        click(v, "Not here? Request \u201charbour\u201d")
        assertTrue(texts(dialog()).any { "isn\u2019t available in this app yet." in it })
        click(dialog(), "Close")
        click(v, "Clear search \u201charbour\u201d")
        // Clearing the query brings back the "Recently added" header and all four posters seen in
        // the browse test.
        assertTrue("Recently added" in texts(v)); assertEquals(4, grid(v).size)
    }

    @Test fun opensADetailPageWithItsInfo() {
        val v = host(true)
        click(v, "EN - The Long Road (2019)")
        assertEquals(201, (Nav.detail as Vod).id)
        // The cast line comes with the detail's info, so the test waits for it instead of reading
        // it at once.
        until { "Cast: Ann Lee, Tom Hart" in texts(v) }
        assertTrue(texts(v).containsAll(listOf("2019 \u00b7 Drama \u00b7 01:52:00 \u00b7 \u2605 7.1",
            "Two brothers drive across the country to bury their father.", "Director: Mia Stone", "Play")))
        click(v, "Back"); assertEquals(null, Nav.detail)
    }

    @Test fun playsAMovieFromItsSavedPosition() {
        // With 90_000 saved under "vod_201", the detail page offers Resume. The play request's
        // posKey must resolve to that same saved position.
        Store.setPos("vod_201", 90_000)
        Nav.detail = Repo.movies.first { it.id == 201 }
        click(host(true), "Resume")
        val p = Nav.play!!
        assertEquals(listOf(StandIn.base + "/movie/alice/wonder1/201.mp4"), p.urls)
        assertEquals(90_000L, Store.pos(p.posKey))
        assertEquals(listOf(201), history("movie"))
    }

    @Test fun picksASeasonAndPlaysAnEpisode() {
        // A saved position for episode 3011 in season 1 is what makes "RESUME" appear in that
        // season's episode list.
        Store.setPos("ep_3011", 5_000)
        Nav.detail = Repo.shows.first { it.id == 301 }
        val v = host(false)
        until { "Platform One" in texts(v) }
        assertTrue(texts(v).containsAll(listOf("Season 1", "Season 2", "Night Train", "RESUME")))
        click(v, "Season 2")
        assertFalse("Platform One" in texts(v))
        click(v, "Return Ticket")
        // Episode 3021 plays from its own key, "ep_3021". The subtitle has two spaces between
        // "S2:E1" and the episode title.
        assertEquals(PlayReq("EN - North Station (2020)", listOf(StandIn.base + "/series/alice/wonder1/3021.mkv"),
            posKey = "ep_3021", subtitle = "S2:E1  Return Ticket"), Nav.play)
        assertEquals(listOf(301), history("show"))
    }

    @Test fun addsToAndRemovesFromMyList() {
        Nav.detail = Repo.movies.first { it.id == 203 }
        val v = host(true)
        // The button's label turns into "✓ My list" once the title is added. The ids are stored as
        // strings.
        click(v, "My list"); assertEquals(setOf("203"), Repo.myList("vod"))
        click(v, "\u2713 My list"); assertEquals(emptySet<String>(), Repo.myList("vod"))
    }

    @Test fun aTrendInTheLibraryOpensItsDetailAndOneOutsideItOffersARequest() {
        val v = host(true)
        until { "Glass Orchard" in texts(v) }
        click(v, "The Long Road"); assertEquals(201, (Nav.detail as Vod).id)
        // Clearing Nav.detail returns the same host to the grid, and idle lets it recompose before
        // the next click.
        Nav.detail = null; idle()
        click(v, "Glass Orchard")
        assertTrue("\u201cGlass Orchard\u201d isn\u2019t available in this app yet." in texts(dialog()))
        click(dialog(), "Request this title")
        until { "Sent \u2014 thanks! Your provider will check it." in texts(dialog()) }
        assertFalse(texts(dialog()).any { "Already requested" in it })
        val r = requested("movie", "Glass Orchard").getJSONObject(0)
        // The panel records a request with its source, its tmdb id and the playlists it names.
        assertEquals(listOf("trending", "8102", "Main lineup"), listOf(r.getString("source"), r.getString("tmdb"), r.getJSONArray("playlists").getString(0)))
        // opened again, the panel's answer: already requested, and nothing to send
        click(dialog(), "Close"); click(v, "Glass Orchard")
        until { "\u2713 Already requested \u2014 it will be available as soon as possible." in texts(dialog()) }
        assertFalse("Request this title" in texts(dialog()))
    }

    @Test fun requestsMissingEpisodesOfAShow() {
        Nav.detail = Repo.shows.first { it.id == 301 }
        val v = host(false)
        click(v, "Missing episodes")
        until { "S3" in texts(dialog()) }
        click(dialog(), "S3"); click(dialog(), "Whole season")
        click(dialog(), "Send to your provider \uD83D\uDCEC")
        until { Nav.toast.startsWith("Sent") }
        val r = requested("show", "North Station").getJSONObject(0)
        assertEquals("episodes", r.getString("rtype"))
        // Choosing S3 and then "Whole season" is sent as one missing entry, {"s":3,"all":true}.
        assertEquals(JSONObject().put("s", 3).put("all", true).toString(), r.getJSONArray("missing").getJSONObject(0).toString())
    }

    @Test fun anAgeLimitedProfileSeesTheGateOnATitleAboveItsLimit() {
        // The finally block selects "main" again and deletes "kid", so a failed assertion cannot
        // leave the age limit on for later tests.
        Profiles.save(Profile("kid", "Kid", ma = 12)); Profiles.select("kid")
        try {
            Nav.detail = Repo.movies.first { it.id == 202 }
            val v = host(true)
            until { "Not available on this profile" in texts(v) }
            assertTrue("\u201cQuiet Harbour [4K]\u201d is rated 17+, above Kid's limit." in texts(v))
        } finally { Profiles.select("main"); Profiles.delete("kid") }
    }
    @Test fun titlesAboveTheProfilesAgeLimitAreLeftOutOfEveryList() {
        Profiles.save(Profile("kid", "Kid", ma = 13)); Profiles.select("kid")
        try {
            // Under the 13 limit, 202 is dropped even though it sits in My list and history. That
            // leaves 203 in My list and 204 in Recently Viewed.
            Repo.toggleMy("vod", 202); Repo.toggleMy("vod", 203); addHistory("movie", 204); addHistory("movie", 202)
            val v = host(true)
            // the grid without the posters' age badges
            fun titles() = grid(v).filterNot { it == "ALL" || it.endsWith("+") }
            until { "Ice Giants" in titles() }
            assertEquals(listOf("Ice Giants", "EN - The Long Road (2019)", "Paper Boats (2015)"), titles())
            click(v, "Movies | Drama"); assertEquals(listOf("EN - The Long Road (2019)"), titles())
            click(v, "My list"); assertEquals(listOf("Paper Boats (2015)"), titles())
            click(v, "Recently Viewed"); assertEquals(listOf("Ice Giants"), titles())
        } finally { Profiles.select("main"); Profiles.delete("kid") }
    }

    @Test fun theGatePassesTitlesWithinTheLimitAndUnratedOnesOnlyWhereTheProfileAllows() {
        Profiles.save(Profile("kid", "Kid", ma = 12)); Profiles.select("kid")
        try {
            go { Ratings.ensure("movie", listOf(Triple(203, "Paper Boats (2015)", 2015), Triple(204, "Ice Giants", 0),
                Triple(201, "EN - The Long Road (2019)", 2019), Triple(990, "Nowhere Known", 0))) }
            // With the limit at 12, 203 and 204 pass while 201 and 990 do not. 991 was never
            // passed to ensure.
            assertEquals(listOf(true, true, false, false), listOf(203, 204, 201, 990).map { Ratings.ok("movie", it) })
            assertFalse(Ratings.ok("movie", 991))   // not looked up yet: closed
            // After the profile is saved again with un = true, 990 passes and 991 still does not.
            Profiles.save(Profile("kid", "Kid", ma = 12, un = true))
            assertTrue(Ratings.ok("movie", 990) && !Ratings.ok("movie", 991))
        } finally { Profiles.select("main"); Profiles.delete("kid") }
    }

    @Test fun withRequestsOffNeitherTheQueryTheTrendNorAShowOffersOne() {
        // This edits the loaded config in place. close sets Repo.config to null and signIn loads
        // it again, so the change stays in this test.
        Repo.config!!.getJSONObject("features").put("requests", false)
        val v = host(true)
        nodes(v).first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!(AnnotatedString("zzz"))
        idle(); assertFalse(texts(v).any { it.startsWith("Not here?") })
        // Setting the text to "" clears the query, which brings back the screen with the trends.
        nodes(v).first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!(AnnotatedString(""))
        until { "Glass Orchard" in texts(v) }
        click(v, "Glass Orchard")
        assertTrue("Close" in texts(dialog()) && "Request this title" !in texts(dialog()))
        click(dialog(), "Close")
        // Setting Nav.detail directly turns the same host into the show's detail page.
        Nav.detail = Repo.shows.first { it.id == 301 }
        until { "Back" in texts(v) }
        assertFalse("Missing episodes" in texts(v))
    }

    @Test fun missingEpisodesAskForAPickAndAnEpisodeTapLeavesTheWholeSeason() {
        Nav.detail = Repo.shows.first { it.id == 301 }
        click(host(false), "Missing episodes")
        until { "S3" in texts(dialog()) }
        click(dialog(), "Send to your provider \uD83D\uDCEC")
        // Sending with nothing picked keeps the dialog open and shows this hint.
        assertTrue("Tap the missing episodes first, or choose \u201cWhole season\u201d." in texts(dialog()))
        click(dialog(), "S3"); click(dialog(), "Whole season")
        assertTrue("S3: whole season" in texts(dialog()))
        click(dialog(), "2"); click(dialog(), "3"); click(dialog(), "4"); click(dialog(), "6")
        // Picking episodes replaces "whole season", and a consecutive run collapses: 2, 3 and 4
        // become E2-E4.
        assertTrue("S3: E2-E4, E6" in texts(dialog()))
        // Tapping 3 again removes it, so the run splits into single episodes.
        click(dialog(), "3"); assertTrue("S3: E2, E4, E6" in texts(dialog()))
    }
}
