package tv.evvodex.app

import android.app.NotificationManager
import android.content.Context
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The panel's notices against the stand-in (1 "Welcome" for the inbox, 2 "Maintenance tonight" as
 * a banner): over the app and in Settings → Messages, and from NoticeWorker as system notifications.
 */
@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun signIn() {
        StandIn.usePanel()
        runBlocking { Repo.login("DEMO1234") }
        Nav.tab = 0; Nav.inboxWant = false; Notices.banner = null; Notices.pop = null; Notices.dialog = null
    }

    @After fun reset() {
        closeAll()
        Notices.banner = null; Notices.pop = null; Notices.dialog = null; Notices.inbox.clear(); Notices.visible = false
        Nav.tab = 0; Nav.settingsPage = null; Nav.inboxWant = false
    }

    @Test fun aNoticeShowsAsABannerAndInTheInboxAndReadingDropsTheUnreadCount() {
        val d = Driver.start()
        d.see("Maintenance tonight")
        assertEquals(2, Notices.unread())
        assertFalse(d.shows("Thanks for joining"))   // an inbox-only notice stays off the screen
        d.key(KeyEvent.KEYCODE_DPAD_CENTER)   // OK closes the banner
        assertFalse(d.shows("Maintenance tonight"))
        assertEquals(1, Notices.unread())
        // OK on a popup opens Settings → Messages, which opens its inbox and reads it all
        Notices.pop = Notices.inbox.last()
        d.see("New message")
        d.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(Notices.pop == null && Nav.tab == 4 && Nav.settingsPage == "Messages")
        d.until { Notices.unread() == 0 }
        assertTrue(texts(d.activity.window.decorView).containsAll(listOf("Welcome", "Maintenance tonight", "Hide")))
    }

    @Test fun theWorkerPostsASystemNotificationForANewNotice() {
        Background.schedule(app)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("amp_notices").get().size)
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        runBlocking { NoticeWorker(app, params()).doWork() }
        assertEquals(setOf("Welcome", "Maintenance tonight"), nm.allNotifications.map { it.extras.getString("android.title") }.toSet())
        // the banner is not shown again in the app; the inbox entry still is there
        assertEquals(setOf("2"), Store.set("n_shown"))
        runBlocking { NoticeWorker(app, params()).doWork() }
        assertEquals(2, nm.allNotifications.size)
        // the same feed once more (the mark lost): only the inbox entry, never marked shown, comes again
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll(); Store.lastNotice = 0
        runBlocking { NoticeWorker(app, params()).doWork() }
        assertEquals(listOf("Welcome"), nm.allNotifications.map { it.extras.getString("android.title") })
    }

    @Test fun whileTheAppIsSeenNewNoticesQueueOneAfterAnotherAndNoneShowsTwice() {
        val orig = post(null)
        post("""[{"id": 3, "title": "B", "display": "banner", "secs": 1}, {"id": 4, "title": "P", "display": "popup"},
            {"id": 5, "title": "D", "display": "dialog"}]""")
        try {
            Driver.freshUi()
            val act = launch(ComponentActivity::class.java).setup().get()
            act.setContent { AmpTheme { Notices.Host() } }
            Notices.visible = true
            runBlocking { NoticeWorker(app, params()).doWork() }
            // the worker stays quiet while the app is seen; the notices wait in turn over it
            assertTrue(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isEmpty())
            assertEquals(5, Store.lastNotice)
            assertTrue(Notices.banner?.id == 3 && Notices.pop == null && Notices.dialog == null)
            idleUntil { Notices.banner == null }   // its second ran out
            assertEquals(4, Notices.pop?.id)
            // Open goes to Settings → Messages and the next notice still comes
            click("Open", act, -1)
            assertTrue(Nav.tab == 4 && Nav.settingsPage == "Messages")
            assertEquals(5, Notices.dialog?.id)
            click("OK", act, -1)
            assertNull(Notices.dialog)
            assertEquals(0, Notices.unread())
            // the mark moved on: nothing new; and fetched again from the start, none comes back
            assertTrue(runBlocking { Notices.fetch() }.isEmpty())
            Store.lastNotice = 0
            assertEquals(3, runBlocking { Notices.fetch() }.size)
            assertTrue(Notices.banner == null && Notices.pop == null && Notices.dialog == null)
        } finally { post(orig) }
    }

    /** Sends the stand-in's operator a new notice list (with null, just reads it). */
    private fun post(list: String?): String = (URL(StandIn.base + "/_test/notices").openConnection() as HttpURLConnection).run {
        if (list != null) { doOutput = true; requestMethod = "POST"; outputStream.use { it.write(list.toByteArray()) } }
        inputStream.use { it.readBytes().decodeToString() }
    }

    private fun params(): androidx.work.WorkerParameters {
        val cfg = androidx.work.Configuration.Builder().build()
        val c = androidx.work.WorkerParameters::class.java.constructors.first()
        return c.newInstance(java.util.UUID.randomUUID(), androidx.work.Data.EMPTY, emptyList<String>(),
            androidx.work.WorkerParameters.RuntimeExtras(), 0, 0, cfg.executor, kotlinx.coroutines.Dispatchers.Default,
            androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(cfg.executor), cfg.workerFactory, null, null)
            as androidx.work.WorkerParameters
    }
}
