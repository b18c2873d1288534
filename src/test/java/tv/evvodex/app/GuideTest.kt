package tv.evvodex.app

import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Live tab through MainActivity against the stand-in: a saved own-playlist session (alice/wonder1)
 * resumes at the start, and the app's warm-up loads the channels and the guide.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class GuideTest {
    private lateinit var d: Driver
    private lateinit var view: View

    @Before fun signIn() {
        StandIn.usePanel()
        Nav.tab = 0; Nav.play = null; Nav.liveId = 0; Nav.toast = ""; Parental.req = null
        runBlocking { Repo.loginOwn(StandIn.base, "alice", "wonder1") }
    }

    // A player left over from a test (on the main looper) would hold back the recompositions of
    // the next one.
    @After fun back() { Player.release(); closeAll(); Env.tv = false }

    /** MainActivity on the Live tab, once the channels and the guide are in. */
    private fun launch(tv: Boolean) {
        d = Driver.start(tv)
        view = d.activity.window.decorView
        d.see("UK: World News HD", 30_000)
        d.until(30_000) { Epg.current(chan(101).ek) != null }
    }

    private fun chan(id: Int) = Repo.channels.first { it.id == id }

    /** The stand-in answers [url] (a stream with the account's credentials). */
    private fun served(url: String) =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code == 200 }

    @Test fun tvGuideBrowsesByCategoryWithNowAndNext() {
        launch(tv = true)
        val t = texts(view)
        assertTrue(t.containsAll(listOf("All channels", "★ Favorites", "Recently Viewed", "UK | News", "UK | Sports", "Kids")))
        // counts beside the categories, and the programme grid from the XMLTV guide
        assertEquals("2", t[t.indexOf("UK | News") + 1])
        val news = chan(101)
        assertTrue(t.contains(Epg.current(news.ek)!!.title) && t.contains(Epg.next(news.ek)!!.title))
        click(view, "UK | Sports")
        val s = texts(view)
        assertTrue("UK: Fox Sports 1 HD" in s && "UK: World News HD" !in s)
    }

    @Test fun phoneGuideShowsChipsAndRowsWithNowProgressAndNext() {
        launch(tv = false)
        val t = texts(view)
        assertTrue(t.containsAll(listOf("All", "★ Favorites", "Recently Viewed", "UK | News", "Kids")))
        val news = chan(101)
        assertTrue(Epg.current(news.ek)!!.title in t && "Next · " + Epg.next(news.ek)!!.title in t)
        click(view, "Kids")
        assertEquals(listOf("Kids Planet", "Cartoon Time"), Repo.channels.map { it.name }.filter { it in texts(view) })
    }

    @Test fun playingAChannelAsksTheStandInForItsStream() {
        launch(tv = false)
        click(view, "UK: City News")
        val req = Nav.play!!
        assertEquals(102, Nav.liveId)
        assertTrue(req.live && req.urls.size == 2)
        assertTrue(req.urls.all { "/live/alice/wonder1/102." in it && served(it) })
    }

    @Test fun aFavouriteShowsUnderFavoritesUntilUnmarked() {
        launch(tv = false)
        longClick(view, "UK: City News")
        assertEquals("★ UK: City News added to Favorites", Nav.toast)
        click(view, "★ Favorites")
        assertEquals(listOf("UK: City News"), Repo.channels.map { it.name }.filter { it in texts(view) })
        longClick(view, "UK: City News")
        assertTrue("No favourites yet. Hold a channel to add it." in texts(view))
    }

    @Test fun aPlayedChannelShowsUnderRecentlyViewed() {
        launch(tv = true)
        click(view, "Kids Planet")
        Nav.play = null
        click(view, "Recently Viewed")
        assertEquals(listOf("Kids Planet"), Repo.channels.map { it.name }.filter { it in texts(view) })
    }

    @Test fun aPastProgrammeOnAChannelWithAnArchiveReplays() {
        launch(tv = true)
        val row = clickable(view, "UK: World News HD")
        row.config[SemanticsActions.RequestFocus].action!!.invoke(); idle()
        d.key(KeyEvent.KEYCODE_DPAD_LEFT)
        val past = Epg.forChannel(chan(101).ek).last { it.end <= Epg.now() }
        // the preview pane tells what OK will do with the programme under the cursor
        assertTrue(past.title in texts(view) && texts(view).any { it.endsWith("OK to replay") })
        d.key(KeyEvent.KEYCODE_DPAD_CENTER)
        idleUntil { Nav.play != null }
        val req = Nav.play!!
        assertEquals(101, req.replayOf)
        assertEquals(past.title, req.title)
        assertTrue(req.urls[0].contains("/timeshift/alice/wonder1/60/") && served(req.urls[0]))
    }

    @Test fun aLockedCategoryAsksForThePin() {
        Parental.setPin("1234")
        launch(tv = true)
        // adult categories lock themselves once a PIN is set
        click(view, "XXX Adult")
        assertEquals("Locked", Parental.req?.title)
        assertFalse("XXX Late Night" in texts(view))
    }
}
