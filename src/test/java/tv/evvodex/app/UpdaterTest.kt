package tv.evvodex.app

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.io.File
import java.security.MessageDigest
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Settings → About with the update prompt over it, against the stand-in's builds (stable is the
 * installed 1.5.8, beta 1.6.0-beta): check, offer, download into cacheDir/updates, and the
 * package installer's session up to the device's answer through InstallReceiver.
 */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var act: ComponentActivity

    @Before fun open() {
        // a check the shell started in an earlier test dies with that test's main looper
        Updater.checking = false; Updater.phase = "idle"
        StandIn.usePanel()
        runBlocking { Repo.login("DEMO1234") }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        act = launch(ComponentActivity::class.java).setup().get()
        act.setContent { AmpTheme { AboutPage(); Updater.Host() } }
        idle()
    }

    @After fun close() {
        Updater.phase = "idle"; Updater.info = null; Updater.msg = ""; Store.channel = "stable"; Store.updMode = "ask"
        closeAll()
    }

    @Test fun aCheckByHandOffersTheBetaAndDownloadsItIntoTheInstaller() {
        click("Check now", act)
        idleUntil { Updater.msg.isNotBlank() }
        assertTrue("You have the latest version." in texts(act))   // stable holds nothing newer
        click("Beta", act)
        assertEquals("beta", Store.channel)
        click("Check now", act)
        idleUntil { Updater.phase == "offer" }
        assertTrue(texts(act).containsAll(listOf("Update available", "New player menu.")))
        click("Update now", act)
        idleUntil { Updater.phase != "downloading" && Updater.phase != "offer" }
        val f = File(app.cacheDir, "updates/app-174.apk")
        assertEquals(f.path, Store.updPath)
        assertEquals(Updater.info!!.sha256, MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) })
        // the file went into an installer session, committed with InstallReceiver as its status receiver
        assertEquals("installing", Updater.phase)
        val pi = app.packageManager.packageInstaller
        val session = pi.openSession(pi.allSessions.single().sessionId)
        val receiver = Shadow.extract<ShadowPackageInstaller.ShadowSession>(session).let { sh ->
            sh.javaClass.getDeclaredField("statusReceiver").apply { isAccessible = true }.get(sh) as IntentSender
        }
        // the device answers: first it wants the user's approval, then the user says no
        val prompt = Intent("android.content.pm.action.CONFIRM_INSTALL")
        receiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, prompt), null, null)
        idle()
        assertEquals(prompt.action, shadowOf(app).nextStartedActivity.action)
        receiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Cancelled by the user"), null, null)
        idleUntil { Updater.phase == "error" }
        assertTrue(texts(act).containsAll(listOf("Update failed", "Cancelled by the user")))
    }

    @Test fun theAutomaticCheckFollowsTheModeAndLaterHoldsThePromptBack() {
        Store.channel = "beta"
        Updater.check(true)
        idleUntil { Updater.phase == "offer" }
        click("Later", act, -1)
        assertEquals(174, Store.updLaterVc)
        Store.lastCheck = 0
        Updater.check(true)
        idleUntil { !Updater.checking }
        assertEquals("idle", Updater.phase)
        // "On restart": fetched quietly, no prompt
        Store.updMode = "restart"; Store.lastCheck = 0
        Updater.check(true)
        idleUntil { Store.updPath.isNotBlank() }
        assertEquals("idle", Updater.phase)
        assertTrue(File(Store.updPath).isFile)
        // the About page still offers it by hand
        assertTrue("Install 1.6.0-beta" in texts(act))
        assertFalse(Updater.checking)
    }

    @Test fun aDamagedOrMissingDownloadAndAnInstallNotAllowedEndInAnError() {
        Store.channel = "beta"
        click("Check now", act)
        idleUntil { Updater.phase == "offer" }
        val good = Updater.info!!
        fun fails(i: UpdateInfo): String { Updater.phase = "idle"; Updater.info = i; Updater.update(); idleUntil { Updater.phase == "error" }; return Updater.msg }
        assertEquals("The download is damaged. Try again.", fails(good.copy(sha256 = "0".repeat(64))))
        assertTrue(File(app.cacheDir, "updates").list()!!.isEmpty() && Store.updPath.isBlank())   // the damaged file is gone
        assertTrue(texts(act).containsAll(listOf("Update failed", "The download is damaged. Try again.")))
        assertEquals("Download failed (404).", fails(good.copy(url = StandIn.base + "/updates/app-1.apk")))
        // a sound file, but the device does not let the app install: no installer session
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertTrue(fails(good).startsWith("Allow this app to install updates"))
        assertTrue(File(Store.updPath).isFile && app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun aFailedCheckByHandSaysSoWhileTheAutomaticOneStaysQuietAndKeepsItsInterval() {
        Cfg.panel = StandIn.base + "/gone"
        click("Check now", act)
        idleUntil { !Updater.checking }
        assertTrue("Server error (404)" in texts(act))
        Store.lastCheck = 0
        Updater.check(true)
        idleUntil { !Updater.checking }
        assertTrue(Updater.msg.isBlank() && Updater.phase == "idle")
        // within 6 h of the last check, or turned off, the automatic check asks nothing; else it offers
        Cfg.panel = StandIn.base; Store.channel = "beta"
        Store.lastCheck = System.currentTimeMillis() - 5 * 3600_000L
        Updater.check(true)
        assertFalse(Updater.checking)
        Store.autoCheck = false; Store.lastCheck = 0
        Updater.check(true)
        assertFalse(Updater.checking)
        Store.autoCheck = true
        Updater.check(true)
        idleUntil { Updater.phase == "offer" }
    }
}
