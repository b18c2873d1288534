/*
 * Hosts the app's single activity and its Compose tree. Key events pass through dispatchKeyEvent
 * first, which can turn a held BACK on TV into the profile picker or the last-channel prompt and
 * swallows OK presses while a guard, popup or banner is pending; anything it lets through goes to
 * the default dispatch, and keys left unconsumed reach onKeyDown, which offers them to Player
 * while a play screen is open. Root moves a state string from splash to login, pick or main, and
 * Shell lays out the rail or bottom bar, the tab screens and a stack of overlay hosts. Nearly all
 * navigation goes through shared Nav fields that these composables both read and write.
 */
package tv.evvodex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The activity wires key handling, lifecycle hooks and startup setup around the Compose content.
 */
class MainActivity : ComponentActivity() {
    // Set once a held BACK opened the profile picker or the last-channel prompt; the rest of that press is eaten.
    private var backHeld = false

    /**
     * Checks run in a fixed order: held BACK, then the OK guard, then a pending popup, then a
     * shown banner; the first one that claims the event returns true, so Compose never sees it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // swallow the held-key repeats so the picker is shown exactly once per press + stray ACTION_UP is eaten
            if (backHeld) {
                // Only the release ends the swallowing, so the next separate BACK press is handled
                // normally again.
                if (event.action == KeyEvent.ACTION_UP) backHeld = false
                return true
            }
            // Only a repeat of a held BACK on TV, on the first tab with nothing else open, opens the picker or
            // the last-channel prompt; anything else is a normal back.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount >= 1 && Env.tv) {
                // "Watching" means the first tab with no player, no detail page and neither the
                // clear-cache nor the last-channel prompt open.
                val watching = Nav.tab == 0 && Nav.play == null && Nav.detail == null && !Nav.clearAsk && !Nav.lastAsk
                if (watching) {
                    val cur = playingChannel()
                    // With several profiles, the picker wins when nothing is playing or the
                    // current profile's score is above 0; with a channel playing and a score of 0
                    // the code falls through to the last-channel prompt instead.
                    if (Profiles.multi && (cur == null || Profiles.cur.score > 0)) {
                        backHeld = true
                        // Clears any pending exit prompt when the picker opens.
                        Nav.exitAsk = false
                        Profiles.picking = true
                        return true
                    }
                    // Reached with a single profile, or with several profiles and a score of 0, as
                    // long as a channel is playing.
                    if (cur != null) {
                        backHeld = true; Nav.exitAsk = false; Nav.lastAsk = true
                        return true
                    }
                }
            }
        }
        // While the OK guard is active, the repeats and release of an OK press are swallowed before Compose sees them.
        val isOk = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        if (isOk && Nav.okGuardActive()) {
            // A release, or a fresh press with repeatCount 0, clears the guard. The fresh press is
            // then not swallowed and goes on to the checks below, while repeats and the release
            // are eaten.
            if (event.action == KeyEvent.ACTION_UP || (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0))
                Nav.okGuardClear()
            if (event.action == KeyEvent.ACTION_UP || event.repeatCount > 0) return true
        }
        // OK on a pending popup opens the messages screen; the whole press is swallowed
        if (Notices.pop != null && Notices.banner == null && Notices.dialog == null && isOk) {
            // A popup only counts while no banner and no dialog are shown. Only the first
            // ACTION_DOWN acts; repeats and the release are still swallowed.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) { Notices.pop = null; Nav.openMessages() }
            return true
        }
        // OK dismisses a shown banner directly
        val b = Notices.banner
        if (b != null && Notices.dialog == null && isOk) {
            // As with the popup, only the first ACTION_DOWN dismisses; the rest of the press is
            // consumed so it cannot also trigger the focused control.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) Notices.dismiss(b)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Keys reach here only when the view hierarchy did not consume them. The || short-circuits, so
     * the default handler runs only when no play screen is open or Player.handleKey returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // on the play screen the player gets the key first
        return (Nav.play != null && Player.handleKey(keyCode)) || super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Store, Env, Cfg and Profiles are initialized in this order before any UI is set. Env.tv,
        // read just below, comes from Env.init.
        Store.init(this)
        Env.init(this)
        Cfg.load(this)
        Profiles.init()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On TV the requested orientation is left as it is; other devices are allowed any
        // orientation.
        if (!Env.tv) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        Background.schedule(this)
        // AmpTheme { Root() }
        setContent(content = `ComposableSingletons$MainActivityKt`.themedRoot)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded to Vpn together with this activity, after the default
        // handling.
        Vpn.onActivityResult(this, requestCode, resultCode)
    }
    override fun onResume() { super.onResume()
        Updater.onResume(this)
        Vpn.watch(this)
        // The update check runs on resume only when a token is stored or Store.own is set.
        if (Store.token.isNotBlank() || Store.own) Updater.check(true)
    }
    override fun onPause() { super.onPause()
        // Notices are marked not visible, and Sync.flush runs on every pause.
        Notices.visible = false
        Sync.flush() }
}

/**
 * Startup runs once in the first LaunchedEffect. The resulting state string picks the screen, and
 * overlays that apply in every state are drawn on top of it.
 */
@Composable
fun Root() {
    // The MutableState is kept separately so it can be handed to ResumeLastAction, which can then
    // change the screen from outside this composable.
    val stateS = remember { mutableStateOf("splash") }
    var state by stateS // splash|login|pick|main
    var err by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        val started = System.currentTimeMillis()
        // The remote config is loaded only when a panel is configured.
        if (!Cfg.panel.isBlank()) Repo.loadConfig()
        // Only an ApiErr is caught: its message is kept for the login screen and the session
        // counts as not resumed. Any other exception ends this effect before the state changes.
        val ok = try {
            Repo.resume()
        } catch (e: ApiErr) {
            err = e.msg
            false
        }
        if (ok) {
            Profiles.begin()
            Repo.warmUp()
        }
        // Whether the profile picker should come first is asked only after a successful resume.
        val asking = ok && Profiles.startsAsking()
        // Wait up to 4 s for the channel list before restoring the saved live session
        if (ok && !asking && Profiles.cur.st == 0 && Store.resumeLast && Repo.hasSavedLive()) {
            val waitFrom = System.currentTimeMillis()
            // Polls every 40 ms. For example, if channels arrive after 600 ms the loop ends then;
            // if they never arrive it gives up after 4000 ms and nothing is restored.
            while (Repo.channels.isEmpty() && System.currentTimeMillis() - waitFrom < 4000L) delay(40L)
            // UNDISPATCHED starts playSavedLive right away in this frame up to its first
            // suspension, and as a child coroutine it does not hold up the splash timer below.
            if (Repo.channels.isNotEmpty()) launch(start = CoroutineStart.UNDISPATCHED) { Repo.playSavedLive() }
        }
        // Keep the splash up for at least 1.2 s
        val left = 1200 - (System.currentTimeMillis() - started)
        if (left > 0L) delay(left)
        state = if (!ok) "login" else if (asking) "pick" else "main"
    }
    // Null when the context is not an Activity. StopAndExitAction receives that null.
    val host = LocalContext.current as? Activity
    val rscope = rememberCoroutineScope()
    // Enabled only outside the main shell and while no exit prompt is showing. Inside the main
    // shell, Shell's own handlers take BACK.
    BackHandler(state != "main" && !Nav.exitAsk, SetExitAskAction)
    // Session dropped elsewhere: back to login
    LaunchedEffect(Nav.needLogin) {
        if (Nav.needLogin) {
            Nav.needLogin = false
            Store.signOut()
            state = "login"
        }
    }
    Box(Modifier.fillMaxSize().ampBackdrop()) {
        when (state) {
            "splash" -> Splash()
            "login" -> LoginScreen(err) {
                // After a fresh login the profile picker is skipped and the app goes straight to
                // the main shell, with the same warm-up as a resumed session.
                Profiles.begin()
                // The same begin and warm-up calls as a resumed session, then straight to the main
                // shell.
                Repo.warmUp()
                state = "main"
            }
            "pick" -> Profiles.PickerBody(false) { p ->
                Profiles.request(p, ResumeLastAction(rscope, stateS))
            }
            else -> Shell {
                // Signing out from the shell also drops the in-memory session before returning to
                // login.
                Store.signOut()
                Repo.session = null
                state = "login"
            }
        }
        // Drawn after the screen, so the toast sits above whichever state is showing.
        Toast()
        // Profile gates only once the main shell is up, never over the picker
        Profiles.Host(state == "main")
        // Back outside the main shell = confirm exit
        // Exit stops playback, finishes the task and ends the process; without an Activity only the end remains.
        if (Nav.exitAsk) ExitAsk(StopAndExitAction(host))
    }
}

@Composable
fun Splash() {
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF1C1A3A), ThemeColors.bg))),
        contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The logo is 128 dp on TV and 96 dp elsewhere.
            BrandLogo(Modifier.size(if (Env.tv) 128.dp else 96.dp))
            Spacer(Modifier.height(18.dp))
            Txt(Cfg.name, 30.sp, ThemeColors.text, FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // The credit line appears only when Cfg.poweredBy is set.
            if (Cfg.poweredBy) Txt("Advanced Media Player Pro", 12.sp, ThemeColors.muted)
        }
    }
}

/** Solid backdrop with a thin gradient grip on the left edge. */
@Composable
fun EdgeHandle(bg: Color) {
    Box(Modifier.fillMaxSize().background(bg)) {
        // The grip is 5 dp wide and 52 dp tall, 3 dp in from the start edge and centred
        // vertically.
        Box(Modifier.align(Alignment.CenterStart).padding(start = 3.dp).width(5.dp).height(52.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(Brush.verticalGradient(listOf(ThemeColors.violet, ThemeColors.cyan))))
    }
}

/** A side panel [width] wide while open; folded, a thin strip with the grip in [foldedBg], its content slid out of view. */
@Composable
private fun FoldPanel(open: Boolean, width: Dp, bg: Color, foldedBg: Color, content: @Composable () -> Unit) {
    // Animates between the full width and 14 dp. For example, the 64 dp rail shrinks to a 14 dp
    // strip.
    val w by animateDpAsState(if (open) width else 14.dp, label = "fold")
    Box(Modifier.width(w).fillMaxHeight().background(bg).clipToBounds()) {
        // Still composed while folded, so focus can move back into it and unfold it.
        Box(Modifier.align(Alignment.CenterEnd).wrapContentWidth(Alignment.End, unbounded = true).width(width).fillMaxHeight()) { content() }
        if (!open) EdgeHandle(foldedBg)
    }
}

@Composable
fun Shell(onSignOut: () -> Unit) {
    // Phones: bottom bar. TV: left rail
    val tabs = listOf(
        "Live" to Ic.tv, "Movies" to Ic.movie,
        "Shows" to Ic.shows, "Sports" to Ic.trophy,
        "More" to if (Env.tv) Ic.gear else Ic.more)
    val context = LocalContext.current
    // An out-of-range Nav.tab is clamped. For example, 7 becomes 4, the More/Settings slot, and -1
    // becomes 0.
    val tab = (Nav.tab).coerceIn(0, 4)

    // Start notices and a background update check
    LaunchedEffect(Unit) { Notices.start(); Updater.check(true) }
    // VPN toggled: drop connections that rode the old tunnel, then restart playback
    val vpnEpoch = Vpn.epoch
    LaunchedEffect(vpnEpoch) {
        // Epoch 0 is skipped, so the first composition does not restart playback; only later
        // changes to the epoch do.
        if (Vpn.epoch == 0) return@LaunchedEffect
        Player.dropStaleConnections()
        // Waits 1.2 s between dropping the stale connections and restarting the player and every
        // Multi stream.
        kotlinx.coroutines.delay(1200)
        Player.restart()
        Multi.restartAll()
    }
    // The three conditions exclude each other, so BACK closes the player first, then the detail
    // page, and only then falls to BackPressAction.
    BackHandler(Nav.play != null, BackOrClosePlayerAction)
    BackHandler(Nav.play == null && Nav.detail != null) { Nav.detail = null }
    BackHandler(Nav.play == null && Nav.detail == null && !Nav.exitAsk, BackPressAction)

    Box(Modifier.fillMaxSize()) {
        if (Env.tv) Row(Modifier.fillMaxSize()) {
            // Rail folds away inside a section unless something is playing
            val railOpen = !(Nav.section > 0 && Nav.play == null)
            FoldPanel(railOpen, 64.dp, Color.Transparent, Color(0xD9080810)) { Rail(tabs, tab) }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Keying on the profile epoch discards all remembered state in the screens
                // whenever the epoch changes.
                key(Profiles.epoch) { Screens(tab, onSignOut) }
            }
        } else Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                key(Profiles.epoch) { Screens(tab, onSignOut) }
            }
            Bar(tabs, tab)
        }
        // The label of the rail button under focus or the pointer, beside the rail.
        Nav.railHint?.let { (text, y) -> if (Env.tv) RailHint(text, y) }
        // Overlays stack in call order: each one draws above the ones before it, so the player
        // sits above the notices and dialogs, and VpnKey is topmost.
        Notices.Host()
        Updater.Host()
        if (Nav.clearAsk) ClearAsk()
        QuickHost()
        if (Nav.lastAsk) LastChannelAsk()
        if (Nav.signOutAsk) SignOutAsk(onSignOut)
        Welcome.Host()
        Nav.play?.let { PlayerScreen(it) {} }
        ReturnPill()
        BugReport.Host()
        Dvr.Host()
        ChannelReport.Host()
        Parental.Host()
        VpnKey()
    }
}

@Composable
private fun Screens(tab: Int, onSignOut: () -> Unit) {
    // Search results take over the content tabs while a query is active
    val intab = tab in 0..2
    // The effect stays while any of tabs 0 to 2 is shown and is disposed when the user moves to
    // tab 3 or 4, running the cleanup that NavCleanup returns.
    if (intab) DisposableEffect(Unit) { NavCleanup() }
    // A non-blank query replaces the content tab unless a detail page is open.
    if (intab && Nav.gq.isNotBlank() && Nav.detail == null) { SearchResults(); return }
    when (tab) {
        0 -> GuideScreen(); 1 -> VodScreen(true)
        2 -> VodScreen(false)
        // When focus enters Sports or Settings, the rail label hint is cleared so it does not hang
        // beside the content.
        3 -> Box(Modifier.fillMaxSize().onFocusChanged { if (it.hasFocus) Nav.railHint = null }) {
            SportsScreen()
        }
        else -> Box(Modifier.fillMaxSize().onFocusChanged { if (it.hasFocus) Nav.railHint = null }) {
            SettingsScreen(onSignOut)
        }
    }
}

@Composable
private fun Bar(items: List<Pair<String, ImageVector>>, sel: Int) {
    Row(Modifier.fillMaxWidth().background(Color(0xF00E0E1A)).navigationBarsPadding()
        .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly) {
        items.forEachIndexed { i, (name, ico) ->
            val on = i == sel
            val col = if (on) ThemeColors.accent else ThemeColors.muted
            Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                .clickableNoRipple {
                    // Switching tabs clears the search and closes any detail page. resumeReq
                    // survives only when switching to More, the one tab where ReturnPill reads it.
                    Nav.gq = ""
                    if (i != 4) Nav.resumeReq = null
                    Nav.tab = i
                    Nav.detail = null
                }
                .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Box {
                    Icon2(ico, col, 22.dp)
                    // unread-notice dot on More
                    if (i == 4 && Notices.unread() > 0) {
                        Box(Modifier.align(Alignment.TopEnd).offset(5.dp, (-2).dp).size(9.dp)
                            .clip(CircleShape).background(ThemeColors.bad))
                    }
                }
                Txt(name, 10.sp, col, FontWeight.Medium)
            }
        }
    }
}

@Composable
private fun Rail(items: List<Pair<String, ImageVector>>, sel: Int) {
    // Rail buttons; Playlist, VPN, Profile and Settings only when available/allowed
    val all = buildList {
        add(RailItem("Search", Ic.search, -1, action = { Nav.quickOpen = true }))
        if (Quick.plShown()) add(RailItem("Playlist", Ic.playlist, -1, action = { Actions.open("Playlist") }))
        add(RailItem("TV", Ic.tv, 0)); add(RailItem("Movies", Ic.movie, 1))
        add(RailItem("Shows", Ic.shows, 2)); add(RailItem("Sports", Ic.trophy, 3))
        if (Vpn.available() && Profiles.canSettings)
            add(RailItem("VPN", Ic.shield, 4, "Vpn"))
        if (Profiles.multi) add(RailItem("Profile", Ic.eye, -1, action = { Nav.profSwitch = true; Nav.profAdmin = false }))
        if (Profiles.canSettings) add(RailItem("Settings", Ic.gear, 4))
    }
    Column(Modifier.width(64.dp).fillMaxHeight().background(Color(0xD9080810))
        .onFocusChanged(RailFocusChange)
        .onPreviewKeyEvent(RailKeyHandler)
        .quickKey()
        .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        BrandLogo(Modifier.size(30.dp))
        Spacer(Modifier.height(8.dp))
        all.forEach { RailBtn(it, sel) }
        // The weighted spacer pushes Clear cache to the bottom of the rail.
        Spacer(Modifier.weight(1f))
        if (Profiles.canSettings) RailBtn(
            RailItem("Clear cache", Ic.trash, -1, action = RailClearAskAction), sel)
    }
}

@Composable
private fun RailBtn(item: RailItem, sel: Int) {
    val active = item.tab == sel && item.tab >= 0 && item.page != null && item.page == "Messages"
    // The button is selected only on a tab match with no page. The VPN item, which has a page,
    // never shows as selected; Settings does on tab 4; tab -1 items never match.
    val selected = item.tab == sel && item.page == null
    // Holds the button's y position in the root, in pixels. It is updated on every layout and used
    // to place the hint.
    var ty by remember { mutableStateOf(0f) }
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Hovering shows the label hint beside the rail; leaving clears it unless the rail has focus
    LaunchedEffect(hovered) {
        if (hovered) {
            Nav.railHint = item.label to ty
        } else {
            val hint = Nav.railHint
            // Leaving the button clears the hint only if it is still this button's label and the
            // rail does not have focus, so a focus-driven hint survives.
            if (hint?.first == item.label && !Nav.railFocused) Nav.railHint = null
        }
    }
    // The bell badge counts unread notices, and only the Settings button shows it.
    val unread = if (item.label == "Settings") Notices.unread() else 0
    Box(Modifier.padding(vertical = 1.dp).size(56.dp, 46.dp)
        .onGloballyPositioned { ty = it.positionInRoot().y }
        .hoverable(interaction)
        .onFocusChanged { if (it.isFocused) Nav.railHint = item.label to ty }) {
        // Only the selected button carries Nav.railFr, so requesting that focus lands on the
        // current tab.
        FocusBox(Modifier.fillMaxSize().then(if (selected) Modifier.focusRequester(Nav.railFr) else Modifier),
            RoundedCornerShape(14.dp),
            {
                val act = item.action
                if (act != null) {
                    act()
                } else {
                    Nav.gq = ""
                    if (item.tab != 4) Nav.resumeReq = null
                    Nav.settingsPage = item.page
                    Nav.vpnOnly = item.page == "Vpn"
                    Nav.tab = item.tab
                    Nav.detail = null
                }
            },
            selected = selected, bg = Color.Transparent) { focused ->
            val col = if (!focused && !selected) ThemeColors.muted else ThemeColors.bg
            Box(Modifier.fillMaxSize().then(
                    if (selected && !focused) Modifier.background(ThemeColors.grad) else Modifier),
                contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon2(item.icon, col, 21.dp)
                    Txt(if (item.label == "Clear cache") "Clear" else item.label, 9.sp, col, FontWeight.Medium,
                        maxLines = 1, softWrap = false)
                }
            }
        }
        if (unread > 0) {
            Box(Modifier.align(Alignment.TopEnd).offset(2.dp, (-2).dp).size(17.dp)
                .clip(CircleShape).background(ThemeColors.bad),
                contentAlignment = Alignment.Center) {
                Icon2(Ic.bell, Color.White, 11.dp)
            }
        }
    }
}

/** Floating label shown to the right of the rail at the given height. */
@Composable
private fun RailHint(text: String, y: Float) {
    val d = LocalDensity.current
    // 70 dp across places the label 6 dp past the 64 dp rail; the y value is the button's root
    // position in pixels.
    Box(Modifier.offset { IntOffset(d.run { 70.dp.roundToPx() }, y.toInt()) }.height(44.dp),
        contentAlignment = Alignment.CenterStart) {
        Row(Modifier.shadow(14.dp, RoundedCornerShape(12.dp),
                ambientColor = ThemeColors.violet, spotColor = ThemeColors.violet)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF1D1A44), RoundedCornerShape(12.dp))
            .border(1.dp, ThemeColors.violet.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Txt(text, 14.sp, Color.White, FontWeight.Bold, maxLines = 1)
        }
    }
}

/** Return-to-playing chip, shown on the More tab while a stream is suspended. */
@Composable
private fun BoxScope.ReturnPill() {
    val r = Nav.resumeReq
    val play = Nav.play
    // Starting playback clears the pending return request.
    LaunchedEffect(play) { if (Nav.play != null) Nav.resumeReq = null }
    // Shown only on tab 4 while nothing is playing and a return request exists.
    if (r == null || Nav.play != null || Nav.tab != 4) return
    Box(Modifier.align(Alignment.BottomEnd)
        .then(if (!Env.tv) Modifier.navigationBarsPadding().padding(bottom = 62.dp) else Modifier)
        .padding(18.dp)) {
        FocusBox(Modifier, RoundedCornerShape(26.dp), ReturnToPlayerAction,
            bg = Color(0xF21B1B2E)) { focused ->
            Row(Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon2(Ic.play, if (focused) Color(0xFF111122) else ThemeColors.cyan, 18.dp)
                Spacer(Modifier.width(8.dp))
                // Titles are cut to their first 34 characters to keep the chip on one line.
                Txt("Return to ${r.title.take(34)}", 13.sp,
                    if (focused) Color(0xFF111122) else Color.White, FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}

@Composable
private fun ClearAsk() {
    val fr = remember { FocusRequester() }
    // AutoFocus receives the requester that is passed into the dialog body, so focus lands inside
    // the dialog. The other confirm dialogs below follow the same pattern.
    AutoFocus(fr)
    Modal(onDismiss = ClearAskDismiss) {
        DlgCard(width = 420.dp) {
            ClearAskContent(fr)
        }
    }
}

@Composable
private fun ExitAsk(onExit: () -> Unit) {
    val stay = remember { FocusRequester() }
    AutoFocus(stay)
    Modal(onDismiss = ExitAskDismiss) {
        DlgCard(width = 400.dp) {
            ExitAskContent(stay, onExit)
        }
    }
}

@Composable
private fun LastChannelAsk() {
    val fr = remember { FocusRequester() }
    AutoFocus(fr)
    // The channel is read once per composition and handed to the dialog body, which may receive
    // null.
    val c = playingChannel()
    Modal(onDismiss = LastChannelAskDismiss) {
        DlgCard(width = 420.dp) {
            LastChannelAskContent(c, fr)
        }
    }
}

@Composable
private fun SignOutAsk(onSignOut: () -> Unit) {
    val fr = remember { FocusRequester() }
    AutoFocus(fr)
    Modal(onDismiss = SignOutAskDismiss) {
        DlgCard(width = 420.dp) {
            SignOutAskContent(fr, SignOutConfirmAction(onSignOut))
        }
    }
}

@Composable
private fun BoxScope.VpnKey() {
    // Key badge appears while the tunnel is up, then fades after 5 s
    val up = Vpn.up
    val playing = Player.current?.let { it.title to it.index }
    var show by remember { mutableStateOf(false) }
    // Relaunched whenever the tunnel state, the tab or the playing title and index change, so each
    // such change while up shows the badge for another 5 s.
    LaunchedEffect(up, Nav.tab, playing) { if (up) { show = true; kotlinx.coroutines.delay(5000); show = false } else show = false }
    // Fades in over 150 ms and out over 600 ms, because the duration follows show.
    val a by animateFloatAsState(if (up && show) 1f else 0f, tween(if (show) 150 else 600), label = "vpnkey")
    // Once alpha falls to 0.01 or below, the badge is removed from composition instead of being
    // drawn transparent.
    if (a > 0.01f) Box(Modifier.align(Alignment.TopEnd)
        .padding(top = if (Env.tv) 22.dp else 12.dp, end = if (Env.tv) 32.dp else 14.dp)
        .graphicsLayer { alpha = a }
        .clip(CircleShape).background(Color(0xB3080810))
        .border(1.dp, ThemeColors.ok.copy(alpha = 0.4f), CircleShape)
        .padding(horizontal = 9.dp, vertical = 5.dp)) {
        Icon2(Ic.key, ThemeColors.ok.copy(alpha = 0.92f), 16.dp)
    }
}

@Composable
fun BoxScope.Toast() {
    val t = Nav.toast
    // A new text restarts the 3.5 s timer. Setting the same text again does not change the key and
    // so does not extend it, and the check keeps a newer toast from being cleared.
    LaunchedEffect(t) { if (t.isNotEmpty()) { kotlinx.coroutines.delay(3500); if (Nav.toast == t) Nav.toast = "" } }
    if (t.isNotEmpty()) Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 36.dp)
        .clip(CircleShape).background(Color(0xEE222238)).padding(horizontal = 22.dp, vertical = 12.dp)) {
        Txt(t, 14.sp)
    }
}
