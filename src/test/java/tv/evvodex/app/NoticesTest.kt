package tv.evvodex.app

import android.app.NotificationManager
import android.content.Context
import android.view.KeyEvent
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
