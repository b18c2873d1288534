/*
 * Checks Repo, Disk, Epg, Events and the search functions against StandIn's server, run on the
 * main thread the way the app calls them. Repo and Epg are objects that outlive each test, so
 * fresh wipes their session, caches and loads, and drain waits for background loads to finish. go
 * starts a suspend block on Dispatchers.Main.immediate and turns the paused main looper until the
 * block completes; err uses go to capture the ApiErr a block throws. The tests cover sign-in and
 * resume, lists loaded from the network or from disk, guide data, own playlists, per-playlist
 * favourites and history, search, cache clearing and event times.
 */
package tv.evvodex.app

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The data layer's jobs through Repo and its objects, against the stand-in provider and panel. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Without this, lists cached in memory or on disk by one test would be served to the next.
     */
    @Before fun fresh() {
        StandIn.usePanel()
        Repo.session = null; Repo.sys = null; Repo.xtLive = null; Repo.xtVod = null; Repo.xtSeries = null
        Repo.mem.clear(); Repo.loads.clear(); Repo.prefetched.clear(); Repo.refreshingKeys.clear()
        listOf("live", "vod", "series").forEach(Repo::clear)
        Disk.clearAll(); Epg.reset()
    }

    /**
     * Lets loads the test started in the background (a playlist switch) end: Repo and Epg outlive
     * the test, and a load cut off with the looper would keep the guide's lock.
     */
    @After fun drain() {
        // A quiet state must hold for more than ten checks in a row (about 20 ms each), so a load
        // that ends and starts another is not missed; until fails the test after 30 s.
        var calm = 0
        until { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); calm = if (Epg.loading || Repo.loads.isNotEmpty()) 0 else calm + 1; calm > 10 }
    }

    /** Runs [block] on the main thread as the app does, turning the paused main looper until it ends. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> go(block: suspend () -> T): T {
        // runCatching keeps a failure inside the Deferred as a Result, so it does not escape into
        // the scope; the block only progresses while until idles the looper.
        val d = CoroutineScope(Dispatchers.Main.immediate).async { runCatching { block() } }
        until { d.isCompleted }
        // getOrThrow rethrows the block's exception on the test thread.
        return d.getCompleted().getOrThrow()
    }

    private fun until(ok: () -> Boolean) {
        // The deadline is 30 s of real time; each pass runs the main looper's queue, then sleeps 5
        // ms so network threads can answer.
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
    }

    /**
     * Fails when the block succeeds or throws anything other than ApiErr.
     */
    private fun err(block: suspend () -> Unit): ApiErr =
        runCatching { go(block) }.exceptionOrNull() as? ApiErr ?: error("no ApiErr")

    private fun signIn() = go { Repo.login("DEMO1234") }

    @Test fun signsInWithACodeAndRefusesAWrongOne() {
        val s = signIn()
        assertEquals("Demo Household", s.client)
        assertEquals(listOf("main", "second"), s.systems.map { it.id })
        assertEquals("main", Repo.sys?.id)
        // A sign-in by code stores a token and sets Store.own to false.
        assertTrue(Store.token.isNotBlank()); assertFalse(Store.own)
        assertEquals("invalid_code", err { Repo.login("NOPE0000") }.code)
    }

    @Test fun signsInWithAnOwnPlaylistAndRefusesAWrongPassword() {
        assertEquals("bad_login", err { Repo.loginOwn(StandIn.base, "alice", "nope") }.code)
        // The address is also accepted without the scheme and with a /player_api.php suffix.
        go { Repo.loginOwn(StandIn.base.removePrefix("http://") + "/player_api.php", "alice", "wonder1") }
        // An own playlist keeps no token.
        assertTrue(Store.own); assertEquals("", Store.token)
        assertEquals("own", Repo.sys?.id)
        go { Repo.loadLive() }
        assertEquals(9, Repo.channels.size)
    }

    @Test fun resumesOnlineOfflineAndAfterTheServerSignsTheDeviceOut() {
        signIn()
        Repo.session = null
        assertTrue(go { Repo.resume() }); assertEquals(2, Repo.session?.systems?.size)
        // Nothing listens on a port just freed: the saved session is used.
        Cfg.panel = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        Repo.session = null
        assertTrue(go { Repo.resume() }); assertEquals("main", Repo.sys?.id)
        StandIn.usePanel()
        // After the server signs the device out, resume fails with 401, and both the token and the
        // saved session are wiped.
        go { Net.panel("logout", "POST") }
        assertEquals(401, err { Repo.resume() }.status)
        assertEquals("", Store.token); assertEquals("", Store.sessionJson)
    }

    @Test fun loadsListsFromTheProviderThenFromDiskAndRefreshesStaleOnes() {
        signIn()
        go { Repo.loadLive(); Repo.loadMovies(); Repo.loadShows() }
        assertEquals(9, Repo.channels.size); assertEquals(6, Repo.liveCats.size)
        assertEquals(listOf(201, 202, 203, 204), Repo.movies.map { it.id }); assertEquals(2, Repo.vodCats.size)
        assertEquals(listOf(301, 302), Repo.shows.map { it.id })
        assertEquals(3, Repo.channels.first { it.id == 101 }.arch)
        // The saved download is read again, not fetched: the list carries the file's time.
        val key = Repo.xtLive!!.key + "_live"
        val f = Disk.file(key + "_items")
        // The time is cut to a whole second, so the later equality with liveAt does not depend on
        // the file system's sub-second precision.
        f.setLastModified((System.currentTimeMillis() - 60_000) / 1000 * 1000)
        // The in-memory copy is dropped so the load must read the file.
        Repo.mem.clear(); Repo.clear("live")
        go { Repo.loadLive() }
        assertEquals(f.lastModified(), Repo.liveAt); assertEquals(9, Repo.channels.size)
        // A stale copy is shown at once while one refresh of it starts.
        f.setLastModified((System.currentTimeMillis() - Store.refreshMs - 60_000) / 1000 * 1000)
        Repo.mem.clear()
        go { Repo.loadLive() }
        assertEquals(f.lastModified(), Repo.liveAt)
        // The key stays in refreshingKeys while the single refresh runs.
        assertTrue(key in Repo.refreshingKeys)
        // The other playlist (bob sees four of the channels), then back: the first list is still held.
        Repo.switchSystem("second")
        // The switch loads in the background, so the test waits for bob's four channels.
        until { Repo.channels.size == 4 }
        assertEquals("second", Repo.sys?.id)
        Repo.switchSystem("main")
        // Checked at once, with no waiting: the first playlist's list must still be in memory.
        assertEquals(9, Repo.channels.size)
    }

    @Test fun anEmptyAnswerKeepsTheSavedList() {
        signIn()
        go { Repo.loadLive() }
        // The provider answers a wrong password with an object, not a list: stored as an empty reply.
        val bad = Xtream(Repo.session!!.services[0].copy(pass = "wrong"))
        val k = bad.key + "_live"
        // With false, the object reply yields an empty list.
        assertEquals(0, go { obtainCoroutine(k, false, bad, Repo.LIVE) }.items.size)
        // Copies the good list's categories and items files under the bad key, giving it a saved
        // list.
        listOf("_cats", "_items").forEach { Disk.file(Repo.xtLive!!.key + "_live" + it).copyTo(Disk.file(k + it), true) }
        // With true and a saved list present, the nine saved channels come back instead of the
        // empty reply.
        assertEquals(9, go { obtainCoroutine(k, true, bad, Repo.LIVE) }.items.size)
    }

    @Test fun guideNowAndNextFromXmltvAndFromTheShortEpg() {
        signIn()
        go { Repo.loadLive(); Repo.loadEpg() }
        val c = Repo.channels.first { it.id == 101 }
        val now = Epg.current(c.ek); val next = Epg.next(c.ek)
        assertNotNull(now); assertNotNull(next)
        // now covers Epg.now(), and next starts no earlier than now ends.
        assertTrue(now!!.start <= Epg.now() && Epg.now() < now.end && next!!.start >= now.end)
        Epg.reset()
        // After reset, the short EPG alone must give the same titles as XMLTV.
        go { Repo.shortEpg(c) }
        assertEquals(now.title, Epg.current(c.ek)?.title)
        assertEquals(next!!.title, Epg.next(c.ek)?.title)
    }

    @Test fun catchUpUrlOfAPastProgrammeIsServed() {
        signIn()
        go { Repo.loadLive(); Repo.loadEpg() }
        val p = Epg.forChannel("worldnews.uk").last { it.end < Epg.now() }
        // Times are in seconds, so the length passes in minutes: a 3600 s programme gives 60.
        val urls = go { Repo.xtLive!!.catchupUrls(101, p.start, ((p.end - p.start) / 60).toInt()) }
        assertTrue(urls[0].contains("/timeshift/alice/wonder1/"))
        // The stand-in serves it only when the time is written in the server's zone.
        urls.forEach { go { Net.getText(it) } }
    }

    @Test fun addsAndRemovesOwnPlaylistsWithinTheLimitAndWithoutDuplicates() {
        go { Repo.loginOwn(StandIn.base, "alice", "wonder1") }
        // The same server with a trailing slash and the same user counts as a duplicate.
        assertEquals("dup", err { Repo.addOwn(StandIn.base + "/", "alice", "wonder1", "") }.code)
        val s = go { Repo.addOwn(StandIn.base, "bob", "builder2", "") }
        // With an empty name, playlists are named by their position.
        assertEquals(listOf("My playlist", "Playlist 2"), s.systems.map { it.name })
        Repo.switchSystem("own2")
        // Removing the selected playlist selects the one left, and the last one cannot be removed.
        assertTrue(Repo.removeOwn("own2"))
        assertEquals("own", Repo.sys?.id); assertEquals(1, Repo.session?.services?.size)
        assertFalse(Repo.removeOwn("own"))
        // Eight playlists are the most.
        val j = JSONObject(Store.sessionJson); val sy = j.getJSONArray("systems")
        // Seven entries added to the remaining one make eight saved systems, so a ninth is
        // refused.
        repeat(7) { sy.put(JSONObject().put("id", "own${it + 10}").put("name", "P$it")) }
        Store.sessionJson = j.toString()
        assertEquals("too_many", err { Repo.addOwn(StandIn.base, "bob", "builder2", "") }.code)
    }

    @Test fun keepsFavouritesMyListAndHistoryPerPlaylist() {
        signIn()
        assertTrue(Repo.toggleFav(101)); assertTrue(Repo.isFav(101))
        Repo.toggleMy("vod", 201); assertEquals(setOf("201"), Repo.myList("vod"))
        // Newest first without repeats: 101 gives [101], 102 gives [102, 101], and 101 again gives
        // [101, 102].
        addHistory("live", 101); addHistory("live", 102); addHistory("live", 101)
        assertEquals(listOf(101, 102), history("live"))
        Repo.switchSystem("second")
        // Favourites and history belong to one playlist, so the second playlist sees neither.
        assertFalse(Repo.isFav(101)); assertTrue(history("live").isEmpty())
        Repo.switchSystem("main")
        assertFalse(Repo.toggleFav(101)); assertFalse(Repo.isFav(101))
        // Index 0 is the newest entry, 101.
        removeFromHistory("live", 0); assertEquals(listOf(102), history("live"))
        clearHistory("live"); assertTrue(history("live").isEmpty())
    }

    @Test fun searchRanksChannelsMoviesAndShows() {
        signIn()
        go { Repo.loadLive(); Repo.loadMovies(); Repo.loadShows() }
        fun chans(q: String, bs: Set<String> = emptySet()) = go { searchChannels(Find.Query(q), bs) }.map { it.id }
        assertEquals(listOf(102, 101), chans("news"))          // same rank: by name
        assertEquals(listOf(105), chans("planet kids"))        // every word found
        assertEquals(listOf(103), chans("fox sports one"))     // number words as digits
        assertEquals(listOf(101), chans("w0rld"))              // leet
        assertTrue(chans("news", setOf("1")).isEmpty())        // blocked category
        // A single letter finds nothing.
        assertTrue(chans("n").isEmpty())
        assertEquals(listOf(201), go { searchMovies(Find.Query("long road"), emptySet(), false) }.map { it.id })
        assertEquals(listOf(301), go { searchShows(Find.Query("north"), emptySet(), false) }.map { it.id })
    }

    @Test fun clearsTheCacheAndReloadsChannelsAndGuide() {
        signIn()
        go { Repo.loadLive(); Repo.loadEpg() }
        // An old time is set so that a rewrite by the reload shows as a later one.
        val before = Disk.file(Repo.xtLive!!.key + "_live_items").also { it.setLastModified(1_000_000_000L) }
        var msg: String? = null
        // clearCache reports through its callback, so the test waits for the message.
        Repo.clearCache { msg = it }
        until { msg != null }
        assertTrue(msg, msg!!.startsWith("Cache cleared"))
        assertEquals(9, Repo.channels.size)
        assertTrue(before.lastModified() > 1_000_000_000L)
        assertNotNull(Epg.current("worldnews.uk"))
    }

    @Test fun readsEventTimesOutOfChannelNames() {
        val e = Events.parse("NFL 01: Bills vs Jets 2030-01-05 8:15 PM ET")!!
        assertEquals("Bills vs Jets", e.title)
        // "8:15 PM ET" is read as 01:15 UTC the next day, five hours later.
        assertEquals(parseIso("2030-01-06T01:15:00Z")!!.time / 1000, e.start)
        // Before the start the state is 0 and the line counts down the minutes.
        assertEquals(0, Events.state(e, e.start - 60)); assertEquals("In 1 min", Events.line(e, e.start - 60))
        // One hour after the start the state is 1; four hours after, it is 2.
        assertEquals(1, Events.state(e, e.start + 3600)); assertEquals(2, Events.state(e, e.start + 4 * 3600))
        // A name with no date and time gives null.
        assertEquals(null, Events.parse("UK: World News HD"))
        // parseIso applies the offset: 20:15 at +01:00 is 19:15 UTC.
        assertEquals(parseIso("2030-01-05T20:15:00+01:00"), parseIso("2030-01-05T19:15:00Z"))
    }
}
