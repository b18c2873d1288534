package tv.evvodex.app

import android.os.Process
import android.view.KeyEvent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess

/** The start: splash, sign-in, the shell and its prompts, through MainActivity and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * No sign-in here, because the sign-in tests must start on the login screen.
     */
    @Before fun fresh() {
        StandIn.usePanel()
    }

    // The app's objects outlive a test: put back what these tests open.
    @After fun leave() {
        closeAll()
        // Player.current is cleared because the held-Back test leaves a channel playing and then
        // sets up profiles.
        Player.current = null; Profiles.picking = false
        Nav.tab = 0; Nav.toast = ""; Nav.exitAsk = false; Nav.lastAsk = false; Nav.signOutAsk = false; Nav.clearAsk = false
    }

    /**
     * runBlocking waits for the session to be saved, so a Driver started after it opens straight
     * on the shell.
     */
    private fun signedIn() = runBlocking { Repo.login("DEMO1234") }

    @Test fun splashThenLogin() {
        val d = Driver.start()
        // After 100 ms the splash is still up: the title shows, but the code field does not yet.
        d.settle(100)
        assertTrue(d.shows("Test TV"))
        assertFalse(d.shows("Activation code"))
        d.see("Sign in to Test TV")
        assertTrue(d.shows("Activation code"))
    }

    @Test fun activationCodeSignsInAndAWrongCodeShowsTheServersMessage() {
        val d = Driver.start()
        d.see("Sign in to Test TV")
        d.type("Activation code", "nope-0000")
        d.click("Sign in")
        d.see("That activation code isn't valid. Check it and try again.")
        // typed codes are upper-cased and keep only letters, digits and dashes
        d.type("Activation code", "demo 1234")
        d.click("Sign in")
        d.see("Movies")
        assertTrue(Store.token.isNotBlank())
        // The client name comes from the session the server returned for the code.
        assertEquals("Demo Household", Repo.session?.client)
        // a fresh sign-in loads the channels as a resumed session does
        d.see("UK: World News HD")
    }

    @Test fun aCodeAtItsDeviceLimitLetsTheUserRemoveADevice() {
        val d = Driver.start()
        d.see("Sign in to Test TV")
        d.type("Activation code", "FULL5678")
        d.click("Sign in")
        d.see("This code is already in use on 1 device(s).")
        d.click("Remove ")
        d.see("Movies")
        assertTrue(Store.token.isNotBlank())
    }

    @Test fun ownPlaylistSignsInAndAWrongPasswordSaysWhy() {
        val d = Driver.start()
        d.see("Sign in to Test TV")
        d.click("Own playlist")
        d.type("Server", StandIn.base)
        d.type("Username", "alice")
        d.type("Password", "wrong")
        d.click("Sign in")
        d.see("The username or password was not accepted.")
        // Only the password is typed again; the server and username fields keep their values.
        d.type("Password", "wonder1")
        d.click("Sign in")
        d.see("Movies")
        assertTrue(Store.own)
        d.see("UK: World News HD")
        // a link that carries the login is read the same way
        d.activity.finish()
        Store.signOut()
        val l = Driver.start()
        l.see("Sign in to Test TV")
        l.click("Own playlist")
        l.click("Playlist link")
        // The link carries the username and password in its query, so the saved session must hold
        // "bob".
        l.type("Link", "${StandIn.base}/get.php?username=bob&password=builder2&type=m3u_plus")
        l.click("Sign in")
        l.see("Movies")
        assertTrue(Store.sessionJson.contains("bob"))
    }

    @Test fun aSavedSessionResumesAtTheNextStart() {
        signedIn()
        val d = Driver.start()
        d.see("Movies")
        assertFalse(d.shows("Sign in to"))
    }

    @Test fun backOnTheMainScreenAsksBeforeExit() {
        signedIn()
        val d = Driver.start()
        d.see("Movies")
        // on a phone, Back from another tab returns to Live first
        d.click("Movies")
        d.key(KeyEvent.KEYCODE_BACK)
        // The first Back from Movies only returns to tab 0, with no prompt.
        assertEquals(0, Nav.tab)
        assertFalse(d.shows("Exit Test TV?"))
        d.key(KeyEvent.KEYCODE_BACK)
        d.see("Exit Test TV?")
        d.click("Stay")
        assertFalse(d.shows("Exit Test TV?"))
        d.key(KeyEvent.KEYCODE_BACK)
        d.click("Exit")
        assertTrue(d.activity.isFinishing)
        // Exit finishes the activity at once; the process is killed only after the clock runs on
        // 400 ms.
        d.settle(400)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test fun signOutReturnsToLogin() {
        signedIn()
        val d = Driver.start()
        d.see("Movies")
        Nav.signOutAsk = true // what the account page's Sign out button does
        d.see("Sign out of Test TV?")
        d.click("Stay signed in")
        // Stay signed in clears the flag, so setting it again must reopen the prompt.
        assertFalse(Nav.signOutAsk)
        Nav.signOutAsk = true
        d.see("Sign out of Test TV?")
        d.click("Sign out")
        d.see("Sign in to Test TV")
        assertEquals("", Store.token)
    }

    @Config(qualifiers = "television")
    @Test fun theClearCachePromptClears() {
        signedIn()
        val d = Driver.start(tv = true)
        d.see("Clear")
        d.click("Clear")
        d.see("Clear cache?")
        d.click("Clear cache")
        // The toast is matched by its prefix, and the channels are still loaded after the cache is
        // cleared.
        d.see("Cache cleared (")
        assertTrue(Repo.channels.isNotEmpty())
    }

    @Config(qualifiers = "television")
    @Test fun onTvTheRemoteReachesAPromptsSecondButton() {
        signedIn()
        val d = Driver.start(tv = true)
        d.see("Sports")
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT)   // the rail
        d.key(KeyEvent.KEYCODE_BACK)
        d.see("Exit Test TV?")
        // Focus starts on Stay; one DPAD_RIGHT moves it to Exit, and DPAD_CENTER confirms.
        d.until { d.focused() == listOf("Stay") }
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("Exit"), d.focused())
        d.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(d.activity.isFinishing)
    }

    @Config(qualifiers = "television")
    @Test fun onTvHoldingBackOpensTheLastChannelPromptOrTheProfilePicker() {
        signedIn()
        val d = Driver.start(tv = true)
        d.see("Sports")
        // The first channel is taken from Repo.channels, so the test waits for them to load.
        d.until { Repo.channels.isNotEmpty() }
        val c = Repo.channels.first()
        // a channel played full screen, then closed by Back into the Home preview, where it plays on
        d.see(c.name)
        d.click(c.name)
        d.until { Nav.play != null }
        // Back is pressed at most twice, only while something plays full screen, leaving the
        // channel playing live in the preview.
        repeat(2) { if (Nav.play != null) d.key(KeyEvent.KEYCODE_BACK) }
        assertTrue(Nav.play == null && Player.current?.live == true)
        // A held Back with a live player offers the last channel and must not open the exit
        // prompt.
        d.key(KeyEvent.KEYCODE_BACK, held = true)
        d.see("Jump straight back to ${c.name}.")
        assertFalse(Nav.exitAsk)
        d.click("Cancel")
        assertFalse(Nav.lastAsk)
        // with a second profile and nothing playing, the picker
        Player.current = null
        Profiles.save(Profile("main", "Main"))
        Profiles.save(Profile("kid", "Kid"))
        d.key(KeyEvent.KEYCODE_BACK, held = true)
        d.see("Who's watching?")
        assertFalse(Nav.lastAsk || Nav.exitAsk)
    }
}
