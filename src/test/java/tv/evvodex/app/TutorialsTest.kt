package tv.evvodex.app

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Settings → Tutorials against the stand-in (signed in with DEMO1234, a phone): catalogue, lesson player, welcome. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class TutorialsTest {
    @Before fun signIn() {
        StandIn.usePanel()
        // loaded is set back to false so that page() waits for a fresh load, not for the previous
        // test's topics.
        Tutorials.loaded = false; Tutorials.offline = false; Tutorials.topics = emptyList()
        Nav.toast = ""; Nav.play = null; Nav.detail = null; Nav.settingsPage = null; Nav.tab = 0
        runBlocking { Repo.login("DEMO1234") }
    }

    @After fun close() { closeAll(); Player.release(); Repo.config = null; Nav.settingsPage = null; Nav.tab = 0 }

    private fun page(): ComponentActivity {
        Driver.freshUi()
        // launch records the controller, so closeAll destroys this activity after the test.
        val act = launch(ComponentActivity::class.java).setup().get()
        act.setContent { AmpTheme { Column(Modifier.verticalScroll(rememberScrollState())) { TutorialsPage() } } }
        idleUntil { Tutorials.loaded }
        return act
    }

    /**
     * Depth-first over the view tree, returning the first WebView found, or null when there is
     * none.
     */
    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /**
     * A main-frame GET with no headers; only the URL varies between calls.
     */
    private fun req(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reads the body that interception serves for a path on the tutorials host; the !! throws if
     * nothing is served.
     */
    private fun served(path: String) = String(Tutorials.intercept(req("https://${Tutorials.HOST}$path"))!!.data.readBytes())

    @Test fun opensALessonFromTheCatalogueInTheLessonPlayer() {
        val act = page()
        // the phone's lessons: catch-up is for TVs, the VPN lesson needs the vpn feature (no config loaded)
        assertTrue(texts(act).containsAll(listOf("Getting started", "Watching live TV", "0 of 1 completed")))
        assertTrue("Going back in time" !in texts(act) && "Using the VPN" !in texts(act))
        click("Watching live TV", act)
        // The lesson opens in a dialog, so the test waits until one is showing.
        idleUntil { ShadowDialog.getShownDialogs().any { it.isShowing } }
        val web = webView(ShadowDialog.getShownDialogs().last().window!!.decorView)!!
        val sw = shadowOf(web)
        assertEquals("https://${Tutorials.HOST}/player.html", sw.lastLoadedUrl)
        // the page and its engine come from the app's assets; the page starts the lesson once loaded
        assertTrue("/tut.eng" in served("/player.html") && "function start(" in served("/tut.eng"))
        // A request to any other host is answered with 403.
        assertEquals(403, Tutorials.intercept(req("https://127.0.0.1/x"))!!.statusCode)
        // Called by hand because the shadow WebView loads no page; this is the hook that starts
        // the lesson.
        sw.webViewClient.onPageFinished(web, sw.lastLoadedUrl)
        assertTrue(sw.lastEvaluatedJavascript.startsWith("start(") && "Tap a channel to watch it." in sw.lastEvaluatedJavascript)
        // the page's end: done, then close
        val host = sw.getJavascriptInterface("AmpHost") as Bridge
        host.done("live-basics"); host.close(); idle(40)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // The count moves from 0 of 1 to 1 of 1, and the row shows it is done.
        assertTrue(texts(act).containsAll(listOf("1 of 1 completed", "\u2713 Done")))
    }

    @Test fun offlineTheCatalogueAndLessonsSavedOnThisDeviceStillOpen() {
        // Loading and preparing the first topic saves its lesson file on the device.
        runBlocking { Tutorials.load(); Tutorials.prepare(Tutorials.topics.first()) }
        // a saved lesson cut off mid-write is dropped, then fetched again
        val dir = (Tutorials.javaClass.getDeclaredField("lessonDir\$delegate").apply { isAccessible = true }.get(Tutorials) as Lazy<*>).value as File
        // Each saved file is overwritten with JSON that stops part way, as a cut-off write would
        // leave it.
        dir.listFiles()!!.forEach { it.writeText("{\"tv\": [") }
        // The first prepare drops the broken file and returns null; the second fetches it again.
        assertNull(runBlocking { Tutorials.prepare(Tutorials.topics.first()) })
        assertNotNull(runBlocking { Tutorials.prepare(Tutorials.topics.first()) })
        // The panel is pointed at an address where nothing answers, and loaded is cleared so that
        // page() loads again, this time offline.
        Cfg.panel = "http://127.0.0.1:1"; Tutorials.loaded = false
        val act = page()
        assertTrue(texts(act).containsAll(listOf("Offline \u2014 showing the lessons saved on this device.", "Watching live TV")))
        click("Watching live TV", act)
        idleUntil { ShadowDialog.getShownDialogs().any { it.isShowing } }
        // Opening a lesson saved on the device raises no toast while offline.
        assertEquals("", Nav.toast)
    }

    @Test fun theFirstRunWelcomeOpensTutorials() {
        // shown once per process: another class's MainActivity may have had it
        Welcome::class.java.getDeclaredField("checked").apply { isAccessible = true }.setBoolean(Welcome, false)
        // The hide flag is removed so that the welcome can show again.
        Store.sp.edit().remove("tut_welcome_hide").commit()
        val d = Driver.start()
        d.see("Open Tutorials", 30_000)
        d.click("Open Tutorials")
        // Open Tutorials must land on tab 4 with the Tutorials page named.
        assertTrue(d.until { Nav.settingsPage == "Tutorials" && Nav.tab == 4 })
    }
    @Test fun aLessonNeedingAFeatureShowsWhenItIsOnAndOneDoneAtAnOlderRevisionIsNotCounted() {
        // Loading the config first turns on the vpn feature, so vpn-intro joins the topics.
        runBlocking { Repo.loadConfig(); Tutorials.load() }
        assertEquals(listOf("live-basics", "vpn-intro"), Tutorials.topics.map { it.id })
        // vpn-intro is recorded as done at revision "0".
        Store.sp.edit().putString("tutdone_vpn-intro", "0").commit()
        try {
            val vpn = Tutorials.topics[1]
            // Done at an older revision, the lesson gets status 2 and is not counted; after
            // markDone it gets status 1 and the count is 1.
            assertEquals(2 to 0, Tutorials.status(vpn) to Tutorials.doneCount())
            Tutorials.markDone("nowhere"); Tutorials.markDone("vpn-intro")
            assertEquals(1 to 1, Tutorials.status(vpn) to Tutorials.doneCount())
            // Marking an id that is no topic records nothing, so its done revision stays null.
            assertEquals(null, Tutorials.doneRev("nowhere"))
        } finally { Store.sp.edit().remove("tutdone_vpn-intro").commit() }
    }
}
