/*
 * Robolectric tests of profiles, the parental PIN, daily limits, bedtime and live-group settings,
 * driven through the Compose semantics trees of the activity and any shown dialogs. Profiles,
 * Parental, Player, Nav and Repo keep state across tests, so fresh clears it before setup builds
 * the activity, and close shuts the screen afterwards. show puts a composable on screen, settle
 * advances the main looper, nodes gathers every semantics node, and click, clickAfter and pin find
 * clickable nodes by text and run their OnClick. Tests needing the panel sign in against StandIn
 * and poll with until.
 */
package tv.evvodex.app

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own controller; setup waits
     * for fresh, after the shared state is cleared.
     */
    private val ctl = launch(ComponentActivity::class.java)
    private val act get() = ctl.get()

    @Before fun fresh() {
        // The objects outlive each test's application, so their in-memory state starts over here.
        Profiles.apply {
            init(); fails = 0; lockUntil = 0; overrideUntil = 0; pinFor = null; picking = false
            lockout = ""; deleteAsk = null; removeAllAsk = false; askPrompt = false; wantNew = false
        }
        Parental.apply { req = null; fails = 0; lockUntil = 0; until = 0 }
        Player.current = null; Player.playing = false; Nav.toast = ""; Nav.needLogin = false
        // a config an earlier test's start loaded would make the limits Premium (the stand-in's profile_features)
        Repo.config = null
        ctl.setup()
    }

    // Closes the screen, so its dialogs do not stay shown into the next test.
    @After fun close() { closeAll(); settle() }

    // ── Harness: the app's own screens in an activity, driven through the semantics tree ──
    /** Shows [content] as a settings page does (in a scrolling column) or, with [page] false, as the whole screen. */
    private fun show(page: Boolean = true, content: @Composable () -> Unit) {
        act.setContent { if (page) Column(Modifier.verticalScroll(rememberScrollState())) { content() } else content() }
        settle()
    }
    /**
     * Four rounds let changes made by one round's recomposition be applied and drawn in the next;
     * with the default 40 ms each call moves the paused main looper's clock 160 ms.
     */
    private fun settle(ms: Long = 40) = repeat(4) {
        // The snapshot watcher of Compose is bound to the first test's looper; later tests hand their
        // state changes over here.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }
    /** Waits for work that leaves the main thread (the stand-in's replies). */
    private fun until(what: () -> Boolean) {
        // Up to 100 tries, each sleeping 50 ms of real time for off-thread work and then settling
        // in 5 ms steps, so it gives up after about five seconds of sleep.
        repeat(100) { if (what()) return; Thread.sleep(50); settle(5) }
        error("timed out")
    }
    private fun nodes(): List<SemanticsNode> {
        val roots = mutableListOf<ViewRootForTest>()
        // Depth-first, so Compose hosts are kept in view order.
        fun walk(v: View) { if (v is ViewRootForTest) roots += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(act.window.decorView)
        // Shown dialogs are walked after the activity's window, which puts their nodes last;
        // click's negative nth depends on this order.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.window?.decorView?.let(::walk) }
        val out = mutableListOf<SemanticsNode>()
        // Pre-order: each node is listed before its children.
        fun add(n: SemanticsNode) { out += n; n.children.forEach(::add) }
        roots.forEach { add(it.semanticsOwner.rootSemanticsNode) }
        return out
    }
    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text)
    private fun has(t: String) = nodes().any { t in texts(it) }
    /**
     * Only given nodes that carry OnClick; settle then lets the click's state changes reach the
     * screen.
     */
    private fun tap(n: SemanticsNode) { n.config[SemanticsActions.OnClick].action!!.invoke(); settle() }
    /** Clicks the [nth] clickable that carries the text [t]; a negative nth counts from the end (dialogs come last). */
    private fun click(t: String, nth: Int = 0) {
        val l = nodes().filter { n -> n.config.contains(SemanticsActions.OnClick) && t in texts(n) }
        check(l.isNotEmpty()) { "no \"$t\" in " + nodes().map { texts(it) + it.config.contains(SemanticsActions.OnClick) } }
        // A negative nth counts from the end: -1 gives l.size - 1, the last match, which is how a
        // dialog's button is reached.
        tap(l[if (nth < 0) l.size + nth else nth])
    }
    /** Clicks the [nth] clickable after the text that starts with [t] — an Opt row's switch, a swatch, a row's buttons. */
    private fun clickAfter(t: String, nth: Int = 0) {
        val all = nodes()
        val at = all.indexOfFirst { n -> texts(n).any { it.startsWith(t) } }
        // nth counts only clickables after the label in tree order, so clickAfter("Colour", 2)
        // taps the third one after the Colour label.
        tap(all.drop(at + 1).filter { it.config.contains(SemanticsActions.OnClick) }[nth])
    }
    /**
     * Each character is a click on the keypad button with that label, so "0000" clicks "0" four
     * times.
     */
    private fun pin(p: String) = p.forEach { click(it.toString()) }
    private fun kid(name: String = "Ann", f: (Profile) -> Profile = { it }) =
        f(Profile(Profiles.newId(), name).asPreset("kids")).also { Profiles.save(it) }
    private fun signIn() {
        StandIn.usePanel(); runBlocking { Repo.login("DEMO1234") }
    }

    // ── Jobs ──

    @Test fun picksAProfileAtStart() {
        // Picking must store the id under pf_active and move Nav.tab to the profile's st, here 1.
        val ann = Profile(Profiles.newId(), "Ann", st = 1).also { Profiles.save(it) }
        show(false) { Profiles.PickerBody(false) { Profiles.request(it) } }
        click("Ann")
        assertEquals(ann.id, Profiles.activeId)
        assertEquals(ann.id, Store.sp.getString("pf_active", ""))
        assertEquals(1, Nav.tab)
    }

    /**
     * The first wrong PIN shows 4 tries left, so the fifth wrong one starts a 60 s wait during
     * which even the right PIN leaves the kid profile active.
     */
    @Test fun aLessRestrictedProfileNeedsThePinAndFiveWrongTriesWaitAMinute() {
        Parental.setPin("1234")
        Profiles.select(kid().id)
        show { Profiles.Host(true) }
        Profiles.request(Profiles.defs.first { it.main })
        settle()
        assertTrue(has("Switch to Main?"))
        pin("0000")
        assertTrue(has("Wrong PIN. 4 tries left."))
        repeat(4) { pin("0000") }
        assertTrue(has("Too many tries. Wait 60s."))
        pin("1234")
        assertFalse(Profiles.cur.main)
        // idleFor moves the paused looper and SystemClock 61 s on, past the 60 s wait, so the same
        // PIN now switches to Main and clears pinFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        pin("1234")
        assertTrue(Profiles.cur.main)
        assertEquals(null, Profiles.pinFor)
    }

    @Test fun addsEditsAndDeletesAProfile() {
        Store.sp.edit().putBoolean("rt_on", true).apply()
        Parental.setPin("1234")
        show { Profiles.Host(true); ProfilesPage() }
        click("Add another profile")
        val field = nodes().first { it.config.contains(SemanticsActions.SetText) }
        // The 25-character name is cut to 20, "A name longer than t", as the assertions below
        // expect.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("A name longer than twenty"))
        settle()
        clickAfter("Colour", 2)
        click("Teen")
        clickAfter("Can open Settings")
        clickAfter("Can send requests and reports")
        clickAfter("Only the groups I allow")
        clickAfter("Search can reach the whole playlist")
        click(Ratings.ladder("movie")[1])
        click(Ratings.ladder("show")[2])
        clickAfter("Allow titles with no rating")
        // Per the expected Profile, these two taps leave lim at 60.
        clickAfter("Daily limit"); clickAfter("Daily limit")
        // bs and be are minutes after midnight: the expected 20*60+30 = 1230 is 20:30 and 7*60+30
        // = 450 is 07:30.
        clickAfter("Bedtime"); clickAfter("Starts"); clickAfter("Ends")
        click("Movies")
        clickAfter("Start on the last channel")
        click("French")
        // French, the first match, sets the audio language and the second German sets subtitles,
        // giving au fr and su de.
        click("German", 1)
        click("Zoom"); click("Large")
        clickAfter("Hide “All channels”")
        click("Save")
        val p = Profiles.defs.single { !it.main }
        assertEquals(Profile(p.id, "A name longer than t", c = 2, s = true, q = false, r = false, a = true, w = true,
            lim = 60, bs = 20 * 60 + 30, be = 7 * 60 + 30, st = 1, rl = false, ha = false, pic = 1, au = "fr", su = "de",
            gl = 1, ma = Ratings.MOVIE_LADDER[1].first, ta = Ratings.TV_LADDER[2].first, un = true, t = p.t), p)
        assertEquals("A name longer than t added", Nav.toast)

        click("A name longer than t")
        click("Delete profile")
        // Deleting asks again; the last match is the confirming dialog's button.
        click("Delete profile", -1)
        assertTrue(Profiles.defs.none { it.id == p.id })
        assertEquals("A name longer than t deleted", Nav.toast)
    }

    @Test fun allowedGroupsAllNoneCopyOneAndMore() {
        signIn()
        Repo.liveCats = (1..70).map { Cat("c$it", "Group $it") } + Cat("x", "XXX Adult")
        CatPrefs.setLocked("live", "c1", true)
        val ann = kid()
        show { ProfilesPage() }
        click("Ann")
        click("Choose")
        val ids = (1..70).map { "c$it" }.toSet()
        click("Allow all")
        // Allow all gives c1 to c70 only, so the XXX Adult group is left out of the allowed set.
        assertEquals(ids, Profiles.allowSet(ann.id, "live"))
        click("Allow none")
        assertEquals(emptySet<String>(), Profiles.allowSet(ann.id, "live"))
        click("Copy rules from my locked groups")
        // Copying from locked groups allows every numbered group except c1, the one locked above.
        assertEquals(ids - "c1", Profiles.allowSet(ann.id, "live"))
        click("✓  Group 2")
        assertEquals(ids - "c1" - "c2", Profiles.allowSet(ann.id, "live"))
        // Only 60 groups show at first; Show more reports the other 10 of the 70, and once shown
        // Group 61 can be toggled off.
        assertFalse(has("✓  Group 61"))
        click("Show more (10 left)")
        click("✓  Group 61")
        assertFalse("c61" in Profiles.allowSet(ann.id, "live"))
    }

    @Test fun removesAllProfilesOnEveryDevice() {
        signIn()
        kid()
        // A per-profile key for the kid, so the check below shows that keys holding @p are removed
        // too.
        Store.sp.edit().putString("fav@p" + Profiles.defs.last().id, "1").apply()
        show { Profiles.Host(true); ProfilesPage() }
        click("Remove all profiles")
        click("Remove all profiles", -1)
        assertEquals(listOf("main"), Profiles.defs.map { it.id })
        assertTrue(Store.sp.all.keys.none { it.contains("@p") })
        // pf_reset is written only after the panel answers, off the main thread, so it is polled.
        until { Store.sp.getLong("pf_reset", 0) > 0 }
        assertEquals("All profiles removed", Nav.toast)
    }

    @Test fun aRemoveAllFromAnotherDeviceWipesThisOneAtTheNextStart() {
        signIn()
        kid()
        // Posting the reset straight to the panel plays the part of another device; begin, as at a
        // start, then finds it and drops back to Main alone.
        runBlocking { Net.panel("profiles/reset", "POST", org.json.JSONObject()) }
        Profiles.begin()
        until { Profiles.defs.size == 1 }
        assertTrue(Store.sp.getLong("pf_reset", 0) > 0)
    }

    @Test fun dailyLimitAndBedtimeLockTheProfileOutAndThePinAddsHalfAnHour() {
        Parental.setPin("1234")
        val ann = kid { it.copy(lim = 30) }
        Profiles.select(ann.id)
        // 1785 seconds used, 15 short of the 30-minute limit of 1800, so the profile is not locked
        // yet.
        Profiles.addUse(30 * 60 - 15)
        assertEquals("", Profiles.lockReason())
        Player.current = PlayReq("Film", listOf("http://127.0.0.1:1/f.mp4")); Player.playing = true
        // The 15-second counter's first pass, at once, counts the playing film and trips the limit.
        show { Profiles.Host(true) }
        // The lockout also stops playback, leaving Player.current null.
        assertEquals("Time's up for today", Profiles.lockout)
        assertEquals(null, Player.current)
        assertTrue(has("That's all for today"))
        click("Grown-up: add 30 minutes")
        // five wrong PINs wait a minute here too
        repeat(5) { pin("0000") }
        assertTrue(has("Too many tries. Wait 60s."))
        pin("1234")
        assertEquals("Time's up for today", Profiles.lockout)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        pin("1234")
        assertEquals("", Profiles.lockout)
        assertEquals("", Profiles.lockReason())
        // The override runs about 30 minutes from now; checking past 29 allows for the clock the
        // test has already moved.
        assertTrue(Profiles.overrideUntil > SystemClock.elapsedRealtime() + 29 * 60_000L)

        val m = java.util.Calendar.getInstance().let { it.get(java.util.Calendar.HOUR_OF_DAY) * 60 + it.get(java.util.Calendar.MINUTE) }
        // m is the current minute of the day; a bedtime from m to an hour later wraps at midnight
        // through % 1440, so m = 1410 gives be = 30.
        assertEquals("Bedtime", Profiles.lockReasonOf(ann.copy(lim = 0, bs = m, be = (m + 60) % 1440)))
    }

    @Test fun setsChangesAndRemovesTheParentalPin() {
        show { Parental.Host(); ParentalPage() }
        click("Set a PIN")
        // Each PIN is entered twice, to set and to confirm, and -1 picks the OK inside the dialog.
        pin("1234"); click("OK", -1); pin("1234"); click("OK", -1)
        assertTrue(Parental.check("1234"))
        assertEquals("Parental PIN is on", Nav.toast)
        click("Change PIN")
        pin("1234"); click("Unlock", -1)
        pin("5678"); click("OK", -1); pin("5678"); click("OK", -1)
        assertTrue(Parental.check("5678"))
        assertEquals("PIN changed", Nav.toast)
        click("Remove PIN")
        pin("5678"); click("Unlock", -1)
        assertFalse(Parental.hasPin())
        assertEquals("PIN removed. Nothing is locked.", Nav.toast)
    }

    /**
     * Choosing 5 minutes itself needs the PIN; after one unlock the news group opens without
     * asking until 5 minutes of looper time pass, when the prompt returns and the block is held
     * back.
     */
    @Test fun aLockedGroupOrChannelAsksForThePinAndStaysOpenForTheChosenMinutes() {
        Parental.setPin("1234")
        CatPrefs.setLocked("live", "news", true)
        show { Parental.Host(); ParentalPage() }
        click("5 min")
        pin("1234"); click("Unlock", -1)
        assertEquals(5, Parental.mins)
        var opened = 0
        // guard holds the block until the PIN is entered, so opened stays 0 until Unlock.
        Parental.guard("live", "news") { opened++ }
        settle()
        assertEquals(0, opened)
        pin("1234"); click("Unlock", -1)
        assertEquals(1, opened)
        val chan = Chan(7, 7, "City News", "", "news", "", "city news")
        // A channel carrying the news group id opens at once inside the unlock window.
        Parental.guardChan(chan) { opened++ }
        assertEquals(2, opened)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); settle()
        Parental.guardChan(chan) { opened++ }
        settle()
        assertEquals(2, opened)
        assertTrue(has("Enter your PIN to continue."))
    }

    @Test fun forgotPinSignsOut() {
        signIn()
        Parental.setPin("1234")
        show { Parental.Host() }
        // unlockNow shows the PIN prompt, whose Sign out is the way out for a forgotten PIN.
        Parental.unlockNow()
        settle()
        click("Sign out")
        until { Nav.needLogin }
        assertFalse(Parental.hasPin())
        // The panel has let the device go: the token no longer opens a session.
        assertTrue(runCatching { runBlocking { Net.panel("session") } }.isFailure)
    }

    @Test fun hidesReordersAndLocksGroups() {
        signIn()
        show { Parental.Host(); GroupsPage() }
        until { has("6 groups  ·  0 hidden  ·  provider's order") }
        // Rows are numbered by position: the second button after row 1 moves UK | News down, the
        // third after the new row 1 hides UK | Sports, and the fourth after row 2 locks UK | News.
        clickAfter("1.  UK | News", 1)
        assertEquals(listOf("UK | Sports", "UK | News"), CatPrefs.ordered("live").take(2).map { it.name })
        clickAfter("1.  UK | Sports", 2)
        assertEquals(1, CatPrefs.hidden("live").size)
        assertTrue(has("6 groups  ·  1 hidden  ·  your order"))
        // Locking without a PIN sets one first, then locks.
        clickAfter("2.  UK | News", 3)
        pin("1234"); click("OK", -1); pin("1234"); click("OK", -1)
        val news = CatPrefs.ordered("live").first { it.name == "UK | News" }
        assertTrue(CatPrefs.isLocked("live", news.id))
        assertEquals("PIN set. “UK | News” is locked.", Nav.toast)
    }
}
