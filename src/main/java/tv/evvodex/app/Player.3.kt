package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

@Composable
fun PlayerScreen(req: PlayReq, onClose: () -> Unit) {
    val rS = remember { mutableStateOf(req) }
    var r by rS
    val chromeS = remember { mutableStateOf(true) }
    var chrome by chromeS
    val pinnedS = remember { mutableStateOf(false) }
    var pinned by pinnedS
    val menuS = remember { mutableStateOf(false) }
    var menu by menuS
    val touchS = remember { mutableStateOf(0) }
    var touch by touchS
    var lastOk by remember { mutableStateOf(0L) }
    var lastOkToggled by remember { mutableStateOf(false) }
    var rightHeld by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val fr = remember { FocusRequester() }
    val histFr = remember { FocusRequester() }
    val ctlFr = remember { FocusRequester() }
    val ctlOpenS = remember { mutableStateOf(false) }
    var ctlOpen by ctlOpenS
    val setsS = remember { mutableStateOf(false) }
    var sets by setsS
    val setOpenS = remember { mutableStateOf(false) }
    var setOpen by setOpenS
    val setFr = remember { FocusRequester() }
    var dbl by remember { mutableStateOf(false) }
    val layPickS = remember { mutableStateOf(false) }
    var layPick by layPickS
    var mv by remember { mutableStateOf(Multi.on) }
    val audioDlgS = remember { mutableStateOf(false) }
    var audioDlg by audioDlgS
    var clk by remember { mutableStateOf(Epg.now()) }
    val histRefocusS = remember { mutableStateOf(0) }
    var histRefocus by histRefocusS
    val histOpenS = remember { mutableStateOf(false) }
    var histOpen by histOpenS
    val rmAskS = remember { mutableStateOf<Chan?>(null) }
    var rmAsk by rmAskS
    val rmIdxS = remember { mutableStateOf(-1) }
    var rmIdx by rmIdxS
    val chipFr = remember { HashMap<Int, FocusRequester>() }
    val recentIds = remember { ArrayList<Int>() }
    val retryFr = remember { FocusRequester() }
    val density = LocalDensity.current

    // On error move focus to Retry, otherwise back to the player surface.
    LaunchedEffect(Player.error.isNotEmpty()) {
        if (Player.error.isEmpty()) {
            runCatching { fr.requestFocus() }
            return@LaunchedEffect
        }
        // The 200 ms wait gives the Retry button time to be composed. requestFocus throws when the
        // requester is not attached yet, hence runCatching.
        delay(200)
        runCatching { retryFr.requestFocus() }
    }
    val live = r.live
    LaunchedEffect(req) {
        r = req
        // Playback starts only when the URLs differ, so reopening the same stream keeps playing.
        // When posKey is set, the stored position is resumed; otherwise playback starts at 0.
        if (Player.current?.urls != req.urls) {
            Player.start(req, if (req.posKey.isNotBlank()) Store.pos(req.posKey) else 0L)
        }
        runCatching { fr.requestFocus() }
    }
    // Auto-hide the chrome; a pinned panel stays up longer.
    LaunchedEffect(chrome, touch) {
        if (chrome) {
            delay(if (pinned) 9000L else 5000L)
            chrome = false
            pinned = false
        }
    }
    // Hiding the chrome clears all panel-focus flags and returns focus to the surface, so keys go
    // through the root handler again.
    LaunchedEffect(chrome) {
        if (!chrome) {
            histOpen = false
            ctlOpen = false
            sets = false
            setOpen = false
            runCatching { fr.requestFocus() }
        }
    }
    // When the TV panel opens, focus the settings row or the current channel chip.
    LaunchedEffect(chrome && pinned, sets) {
        // The settings row and the history row are exclusive; opening one clears the other's flag.
        if (sets) histOpen = false else setOpen = false
        // The panel focus effect runs only for live TV with a pinned chrome.
        if (!live || !Env.tv || !chrome || !pinned) return@LaunchedEffect
        delay(80)
        // Chips exist only after the LazyRow composes them, so focus is retried up to 6 times. The
        // retries are 70 ms apart after an initial 80 ms, about 500 ms in all.
        repeat(6) {
            val target = if (sets) setFr
            else r.chans.getOrNull(r.index)?.let { chipFr[it.id] } ?: histFr
            // With empty history there is no chip to focus, so only the fallback below applies.
            if (sets || recentIds.isNotEmpty()) {
                if (runCatching { target.requestFocus() }.isSuccess) return@LaunchedEffect
            }
            delay(70)
        }
        // If nothing could be focused, the play/pause control takes focus, unless the panel is in
        // settings.
        if (!sets) runCatching { ctlFr.requestFocus() }
    }
    // After removing a history chip, focus its neighbour.
    LaunchedEffect(histRefocus) {
        if (histRefocus <= 0) return@LaunchedEffect
        // The 320 ms wait lets the modal close and the history row recompose first.
        delay(320)
        // The removed chip's index now holds its right neighbour. If the removed chip was last,
        // the new last chip is used. Example: removing index 3 of 4 leaves 3 chips, so index 2 is
        // focused. rmIdx -1 (Cancel) clamps to 0. An empty list gives null, and focus falls back
        // below.
        val id = recentIds.getOrNull(rmIdx.coerceAtMost(recentIds.size - 1).coerceAtLeast(0))
        val target = id?.let { chipFr[it] }
        rmIdx = -1
        if (target != null && runCatching { target.requestFocus() }.isSuccess) return@LaunchedEffect
        if (runCatching { histFr.requestFocus() }.isFailure) runCatching { fr.requestFocus() }
    }
    // When the menu closes, focus returns to the surface after 100 ms.
    LaunchedEffect(menu) {
        if (menu) return@LaunchedEffect
        delay(100)
        runCatching { fr.requestFocus() }
    }
    DisposableEffect(Unit) {
        // A live stream that Nav.closePlayer handed back to the Home preview on TV plays on there.
        onDispose { if (!(Env.tv && Nav.play == null && Nav.tab == 0 && Player.current?.live == true)) Player.stop() }
    }
    DisposableEffect(Unit) {
        // The remove prompt, the menu, the layout picker and the audio dialog are dialogs that
        // close on Back themselves. On a live stream Back then hides the chrome (BackOrClosePlayerAction);
        // only after that does it close the player. A VOD chrome is not hidden by Back; Back closes
        // the player.
        Nav.playBack = ChromeAutoHide(rS, chromeS, rmAskS, menuS, layPickS, audioDlgS, pinnedS, histOpenS, ctlOpenS, setsS, setOpenS)
        ClearPlayBackOnDispose()
    }
    var pos by remember { mutableStateOf(0L) }
    var dur by remember { mutableStateOf(0L) }
    // Position and clock ticker: faster while VOD controls are visible.
    LaunchedEffect(Unit) {
        while (true) {
            // The ticker works only when something on screen shows time or position. Otherwise it
            // idles at 1 s.
            val active = chrome || !live || Player.pausedAt > 0L || Shift.target != null || Player.behind > 0L
            if (active) {
                val p = Player.get()
                if (!live) {
                    pos = p.currentPosition
                    // A negative duration becomes 0, which keeps the VOD progress bar hidden (it
                    // needs dur > 0).
                    dur = p.duration.coerceAtLeast(0L)
                }
                clk = Epg.now()
            }
            // Example: VOD with controls shown ticks every 500 ms; live ticks every 1000 ms.
            delay(if (active && !live) 500L else 1000L)
        }
    }
    val cur = if (live) r.chans.getOrNull(r.index) else null
    val byId = remember(Repo.channels) { Repo.channels.associateBy { it.id } }
    val recent = remember(Nav.histVer, byId, r.chans, CatPrefs.ver) {
        val all = HashMap(byId)
        // Channels in the current list fill gaps in Repo's map. Repo entries win on duplicate ids.
        for (c in r.chans) all.putIfAbsent(c.id, c)
        // Unknown history ids are dropped, then parental filtering applies, then the list is
        // capped at 15.
        Parental.filterChans(history("live").mapNotNull { all[it] }).take(15)
    }
    // recentIds mirrors the list on every composition. Delayed effects can then read the current
    // chips without restarting.
    recentIds.clear()
    recentIds.addAll(recent.map { it.id })
    // When parental settings change and the current channel becomes locked, playback stops and the
    // player closes with code 0.
    LaunchedEffect(CatPrefs.ver) {
        if (live && cur != null) {
            // The lock check is skipped when playing from a source other than Repo's live one.
            if (r.xt != null && r.xt?.key != Repo.xtLive?.key) return@LaunchedEffect
            if (Parental.chanLocked(cur)) {
                Player.stop()
                Nav.closePlayer(0)
                Nav.toast = "Locked \u2014 enter your PIN to watch this."
            }
        }
    }
    // The flash-back target is the most recent channel that is not the current one.
    val last = recent.firstOrNull { it.id != cur?.id }
    val recentShown = live && recent.isNotEmpty()

    fun togglePause() {
        playerScreenTogglePause()
    }

    // Tuning shows the chrome unpinned, so a TV panel collapses. An id missing from the list gives
    // index 0, and a null xt keeps the current source.
    // Tuning, zapping, flash-back and leaving are PlayerScreen.kt's (VPN gate, parental PIN,
    // history, both stream formats, the resume request for Settings).
    fun tune(c: Chan, xt: Xtream? = null) = tv.evvodex.app.tune(rS, chromeS, pinnedS, touchS, c, xt)

    fun zap(dir: Int) = tv.evvodex.app.zap(rS, chromeS, pinnedS, touchS, dir)

    fun flashBack() = tv.evvodex.app.flashBack(last, rS, chromeS, pinnedS, touchS)

    fun leave(code: Int?) = tv.evvodex.app.leave(menuS, rS, code)

    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(fr).focusable()
            .onPreviewKeyEvent { e ->
                // Multiview on top takes its own keys.
                if (mv) return@onPreviewKeyEvent false
                val ok = e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter
                val panel = live && chrome && pinned
                val down = e.type == KeyEventType.KeyDown
                if (live && ok && Player.error.isEmpty()) {
                    // The double-OK decision is made once, on the first KeyDown of a press;
                    // auto-repeat events keep it. It is true only on TV, with the panel open and
                    // outside settings, within 450 ms of the OK that opened the panel. Example:
                    // the panel opens at t=1000, and a second press at t=1300 opens settings.
                    if (down && e.nativeKeyEvent.repeatCount == 0) {
                        dbl = Env.tv && panel && !sets && lastOk > 0L &&
                            System.currentTimeMillis() - lastOk < 450L
                    }
                    // Both KeyDown and KeyUp are consumed, so the control focused in the panel
                    // never sees this OK. Settings open on release.
                    if (dbl) {
                        if (e.type == KeyEventType.KeyUp) {
                            dbl = false
                            lastOk = 0L
                            touch++
                            sets = true
                        }
                        return@onPreviewKeyEvent true
                    }
                    // With the panel closed, a live OK only shows and pins the chrome. lastOk is
                    // stamped on release so a quick second OK can open settings. KeyDown is
                    // consumed too, so nothing underneath reacts.
                    if (!panel) {
                        if (e.type == KeyEventType.KeyUp) {
                            lastOk = System.currentTimeMillis()
                            touch++
                            chrome = true
                            pinned = true
                            sets = false
                        }
                        return@onPreviewKeyEvent true
                    }
                }
                // TV panel key routing. Keys not listed return false, so the focused chip, tile or
                // control handles Left, Right and OK itself.
                if (live && panel && Player.error.isEmpty() && Env.tv) {
                    touch++
                    if (setOpen) {
                        // In the settings row, Up leaves settings and the panel effect refocuses
                        // the channel row. Down and channel keys are swallowed, so focus cannot
                        // leave the row and no zap happens.
                        return@onPreviewKeyEvent when (e.key) {
                            Key.DirectionUp -> {
                                if (down) sets = false
                                true
                            }
                            Key.DirectionDown, Key.ChannelUp, Key.ChannelDown -> true
                            else -> false
                        }
                    }
                    if (histOpen) {
                        return@onPreviewKeyEvent when (e.key) {
                            Key.DirectionUp -> {
                                // Up from the history row goes to the play/pause control. If that
                                // control is not attached, focus goes to the player surface.
                                if (down && runCatching { ctlFr.requestFocus() }.isFailure) {
                                    runCatching { fr.requestFocus() }
                                }
                                true
                            }
                            Key.DirectionDown -> {
                                if (down) sets = true
                                true
                            }
                            Key.ChannelUp, Key.ChannelDown -> true
                            else -> false
                        }
                    }
                    return@onPreviewKeyEvent when (e.key) {
                        // Down from the time controls goes to the current channel's chip, or to
                        // the first chip. Settings open instead when there is no history row or
                        // the chip cannot take focus.
                        Key.DirectionDown -> {
                            if (down) {
                                val target = r.chans.getOrNull(r.index)?.let { chipFr[it.id] } ?: histFr
                                if (recentShown) {
                                    if (runCatching { target.requestFocus() }.isFailure) sets = true
                                } else {
                                    sets = true
                                }
                            }
                            true
                        }
                        Key.DirectionUp, Key.ChannelUp, Key.ChannelDown -> true
                        else -> false
                    }
                }
                // On the non-TV panel, Down opens the menu and arrows and OK pass to the focused
                // buttons. Other keys (Menu, Back, media keys) fall through to the checks below.
                if (live && panel && Player.error.isEmpty() && !Env.tv) {
                    touch++
                    when (e.key) {
                        Key.DirectionDown -> {
                            if (down) menu = true
                            return@onPreviewKeyEvent true
                        }
                        Key.DirectionUp, Key.ChannelUp, Key.ChannelDown -> return@onPreviewKeyEvent true
                        Key.DirectionLeft, Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter ->
                            return@onPreviewKeyEvent false
                    }
                }
                // Live with the panel closed, Left and Right step the time shift instead of
                // zapping.
                if (live && !panel && !menu && Player.error.isEmpty()) {
                    if (e.key == Key.DirectionRight || e.key == Key.DirectionLeft) {
                        touch++
                        if (e.key == Key.DirectionRight) {
                            if (down) {
                                // Holding right jumps back to the previous channel.
                                if (e.nativeKeyEvent.repeatCount > 0 && !rightHeld) {
                                    rightHeld = true
                                    flashBack()
                                    chrome = true
                                }
                            } else if (e.type == KeyEventType.KeyUp) {
                                // A release that ends a hold only clears the flag, so a hold never
                                // also steps forward.
                                if (rightHeld) {
                                    rightHeld = false
                                } else {
                                    chrome = true
                                    Shift.step(1)
                                }
                            }
                        } else if (down && e.nativeKeyEvent.repeatCount == 0) {
                            chrome = true
                            Shift.step(-1)
                        }
                        return@onPreviewKeyEvent true
                    }
                }
                // Every live OK without an error has already returned above, so this branch serves
                // VOD only.
                if (ok && Player.error.isEmpty()) {
                    if (e.type == KeyEventType.KeyUp) {
                        val now = System.currentTimeMillis()
                        // lastOk is 0 after a double press or before any press, which makes the
                        // gap huge. The next press therefore never counts as a double.
                        if (now - lastOk < 450L) {
                            // Double OK: undo the pause from the first press and open the menu.
                            if (lastOkToggled) togglePause()
                            lastOk = 0L
                            lastOkToggled = false
                            menu = true
                            chrome = true
                            touch++
                        } else {
                            lastOk = now
                            touch++
                            if (chrome && pinned) {
                                // The first OK of a possible double pauses at once. lastOkToggled
                                // lets the second OK undo that pause.
                                togglePause()
                                lastOkToggled = true
                            } else {
                                chrome = true
                                pinned = true
                                lastOkToggled = false
                            }
                        }
                    }
                    return@onPreviewKeyEvent true
                }
                // Menu and Settings act on release. On a live TV stream they open the settings row
                // in the panel; otherwise they open the menu.
                if ((e.key == Key.Menu || e.key == Key.Settings) && e.type == KeyEventType.KeyUp) {
                    if (live && Env.tv && Player.error.isEmpty()) {
                        chrome = true
                        pinned = true
                        sets = true
                    } else {
                        menu = true
                        chrome = true
                    }
                    touch++
                    return@onPreviewKeyEvent true
                }
                // Everything below acts on KeyDown only; releases pass on.
                if (!down) return@onPreviewKeyEvent false
                // Back is left unconsumed so it reaches Nav.playBack.
                if (e.key == Key.Back || e.key == Key.Escape) return@onPreviewKeyEvent false
                // While an error shows, keys go to the Retry and Close buttons.
                if (Player.error.isNotEmpty()) return@onPreviewKeyEvent false
                touch++
                when (e.key) {
                    Key.DirectionUp, Key.ChannelUp -> {
                        if (live) zap(-1)
                        chrome = true
                        true
                    }
                    Key.ChannelDown -> {
                        if (live) zap(1)
                        chrome = true
                        true
                    }
                    Key.DirectionDown -> {
                        // DirectionDown opens the menu for VOD but zaps to the next channel when
                        // live.
                        if (!live) menu = true else zap(1)
                        chrome = true
                        true
                    }
                    Key.DirectionLeft -> {
                        if (!live) {
                            val p = Player.get()
                            // Seeks 10 s back, clamped at the start: 4000 ms becomes 0.
                            p.seekTo((p.currentPosition - 10000).coerceAtLeast(0L))
                        }
                        chrome = true
                        true
                    }
                    Key.DirectionRight -> {
                        if (!live) {
                            val p = Player.get()
                            p.seekTo(p.currentPosition + 10000)
                        }
                        chrome = true
                        true
                    }
                    Key.MediaPrevious, Key.LastChannel -> {
                        if (live) flashBack()
                        true
                    }
                    else -> false
                }
            }
    ) {
        VideoSurface(Modifier.fillMaxSize(), false, true)
        val swipe = with(density) { 70.dp.toPx() }
        Box(
            Modifier.fillMaxSize()
                .tapOnly {
                    touch++
                    chrome = !chrome
                    // A tap that shows the chrome also pins it; a tap that hides it unpins.
                    pinned = chrome
                }
                .pointerInput(live, last) {
                    // The drag is summed and decided once it ends: down opens the menu, up shows
                    // and pins the chrome, sideways on live flashes back.
                    val dx = Ref.FloatRef()
                    val dy = Ref.FloatRef()
                    detectDragGestures(
                        onDragStart = PlayerSwipeReset(dx, dy),
                        onDragEnd = PlayerSwipeDecision(dy, dx, swipe, live, menuS, touchS, chromeS, pinnedS, last, rS),
                        onDrag = PlayerSwipeDragHandler(dx, dy),
                    )
                }
        )
        // Reading clk re-evaluates the time-shift badge once per tick.
        if (live && !chrome && Player.error.isEmpty() &&
            (Player.pausedAt > 0L || Shift.target != null || clk.let { Shift.behindNow() >= 8L })
        ) {
            // A pending shift target takes precedence over the measured delay.
            val behind = Shift.target ?: Shift.behindNow()
            Box(
                Modifier.align(Alignment.TopStart)
                    .then(if (!Env.tv) Modifier.systemBarsPadding() else Modifier)
                    .padding(20.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xCC000000))
                    .padding(horizontal = 12.dp, vertical = 7.dp)
            ) {
                // Under 8 s behind counts as live. Example: 90 s behind shows fmt(90000) followed
                // by "behind live".
                Txt(
                    (if (Player.pausedAt > 0L) "\u23f8 PAUSED  " else "") +
                        (if (behind >= 8L) "\u2212" + fmt(behind * 1000) + " behind live" else "live"),
                    13.sp, C.warn, FontWeight.SemiBold, maxLines = 1,
                )
            }
        }
        if (Player.buffering && Player.error.isEmpty()) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(Modifier.size(48.dp), color = C.accent)
                if (Player.retryMsg.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Txt(Player.retryMsg, 14.sp, Color.White, FontWeight.Medium)
                }
            }
        }
        if (Player.error.isNotEmpty()) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Txt(Player.error, 16.sp, Color.White, FontWeight.Medium)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Btn("Retry", { Player.retry(r) }, Modifier.focusRequester(retryFr))
                    Btn(if (r.live) "Change channel" else "Close", { Nav.closePlayer(null) }, primary = false)
                    // Report appears only after Player.rounds reaches 4. A live channel report is
                    // preferred over a generic bug report.
                    if (Player.rounds >= 4) {
                        if (r.live && ChannelReport.available()) {
                            Btn(
                                "Report", { ChannelReport.show(r, cur, "No picture or no sound") },
                                primary = false, icon = Ic.bug,
                            )
                        }
                        else if (BugReport.available()) {
                            Btn(
                                "Report",
                                {
                                    BugReport.show(
                                        "playback failed: " + Player.error + "\ntitle: " + r.title +
                                            (if (r.live) " (live)" else "")
                                    )
                                },
                                primary = false, icon = Ic.bug,
                            )
                        }
                    }
                }
            }
        }
        if (chrome) {
            Box(
                Modifier.fillMaxWidth().align(Alignment.TopStart)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color(0xF2000000), Color(0xB3000000), Color.Transparent)
                        )
                    )
                    .then(if (!Env.tv) Modifier.systemBarsPadding() else Modifier)
                    .padding(start = 28.dp, top = 20.dp, end = if (Env.tv) 28.dp else 170.dp, bottom = 34.dp)
            ) {
                Column {
                    Txt(r.title, 22.sp, Color.White, FontWeight.SemiBold, maxLines = 1)
                    val prog = if (cur != null) Epg.current(cur.ek) else null
                    if (live && prog != null) {
                        Txt(prog.title, 14.sp, C.muted, maxLines = 1)
                    } else if (r.subtitle.isNotBlank()) {
                        Txt(r.subtitle, 14.sp, C.muted, maxLines = 1)
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (live) {
                            val behind = Shift.target ?: Shift.behindNow()
                            if (behind < 8L && Player.pausedAt <= 0L) {
                                Tag("LIVE", C.bad, Color.White)
                            } else {
                                Tag(
                                    (if (Player.pausedAt > 0L) "PAUSED " else "") +
                                        (if (behind >= 8L) "\u2212" + fmt(behind * 1000) else ""),
                                    C.warn, Color.Black,
                                )
                            }
                        }
                        // Player.info is split on " · ", and blank parts are dropped.
                        for (part in Player.info.split(" \u00b7 ").filter { !it.isBlank() }) {
                            Tag(part)
                        }
                    }
                }
            }
            Row(
                Modifier.align(Alignment.TopEnd)
                    .then(if (!Env.tv) Modifier.systemBarsPadding() else Modifier)
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (cur != null && !Env.tv) {
                    Btn(
                        if (Repo.isFav(cur.id)) "\u2605" else "\u2606",
                        {
                            touch++
                            Repo.toggleFavToast(cur)
                        },
                        primary = false,
                    )
                }
                if (!Env.tv) {
                    Btn("CC", {
                        touch++
                        audioDlg = true
                    }, primary = false)
                }
                if (!Env.tv) {
                    Btn("\u2630", { menu = true }, primary = false)
                }
                if (!Env.tv) {
                    Btn("\u2715", { Nav.closePlayer(null) }, primary = false)
                }
            }
            // VOD shows the bottom bar with any chrome; live shows it only when pinned.
            if (!live || pinned) {
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent, Color(0xE6070710),
                                    Color(0xF5070710), Color(0xFA070710),
                                )
                            )
                        )
                        .then(if (!Env.tv) Modifier.navigationBarsPadding() else Modifier)
                        .padding(horizontal = 24.dp)
                        .padding(top = 44.dp, bottom = 16.dp)
                ) {
                    if (!live && dur > 0L) {
                        Box(
                            Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp))
                                .background(Color(0x44FFFFFF))
                        ) {
                            Box(
                                Modifier.fillMaxWidth((pos.toFloat() / dur).coerceIn(0f, 1f)).fillMaxHeight()
                                    .background(C.grad)
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Txt(fmt(pos), 12.sp, C.muted)
                            Txt(fmt(dur), 12.sp, C.muted)
                        }
                        if (!Env.tv) {
                            Row(
                                Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                Btn("\u221210s", {
                                    touch++
                                    val p = Player.get()
                                    p.seekTo((p.currentPosition - 10000).coerceAtLeast(0L))
                                }, primary = false)
                                Spacer(Modifier.width(10.dp))
                                Btn(if (Player.playing) "Pause" else "Play", {
                                    touch++
                                    togglePause()
                                })
                                Spacer(Modifier.width(10.dp))
                                Btn("+10s", {
                                    touch++
                                    val p = Player.get()
                                    p.seekTo(p.currentPosition + 10000)
                                }, primary = false)
                            }
                        }
                    }
                    if (live) {
                        val arch = cur?.arch ?: 0
                        // Catch-up window in seconds, capped at two hours.
                        val window = if (arch > 0) minOf(arch * 86400L, 7200L) else 0L
                        val now = clk
                        val behind = Shift.target ?: Shift.behindNow()
                        val paused = Player.pausedAt > 0L
                        // Example: window 7200 s and 1800 s behind give 0.75. Without a catch-up
                        // window the bar stays full.
                        val frac = if (window > 0L) (1f - behind.toFloat() / window).coerceIn(0f, 1f) else 1f
                        val atLive = behind < 8L
                        // Play shows while paused, or when the player is neither playing, paused
                        // nor buffering.
                        val showPlay = paused ||
                            !(Player.playing || Player.pausedAt != 0L || Player.buffering)
                        Row(
                            Modifier.fillMaxWidth().onFocusChanged {
                                ctlOpen = it.hasFocus
                                if (it.hasFocus) {
                                    pinned = true
                                    touch++
                                }
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (!Env.tv && last != null) {
                                Btn("\u21ba", {
                                    touch++
                                    flashBack()
                                }, primary = false)
                                Spacer(Modifier.width(6.dp))
                            }
                            if (!Env.tv && r.chans.size > 1) {
                                Btn("\u25b2", {
                                    touch++
                                    zap(-1)
                                }, primary = false)
                                Spacer(Modifier.width(6.dp))
                            }
                            CtlBtn(Ic.rew, "Back", Modifier) {
                                touch++
                                Shift.step(-1)
                            }
                            Spacer(Modifier.width(8.dp))
                            CtlBtn(
                                if (showPlay) Ic.play else Ic.pause,
                                if (showPlay) "Play" else "Pause",
                                Modifier.focusRequester(ctlFr),
                            ) {
                                touch++
                                togglePause()
                            }
                            Spacer(Modifier.width(8.dp))
                            CtlBtn(Ic.ffw, "Forward", Modifier) {
                                touch++
                                Shift.step(1)
                            }
                            Spacer(Modifier.width(18.dp))
                            Column(Modifier.weight(1f)) {
                                Box(Modifier.fillMaxWidth().height(14.dp), contentAlignment = Alignment.CenterStart) {
                                    Box(
                                        Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp))
                                            .background(Color(0x44FFFFFF))
                                    ) {
                                        Box(
                                            Modifier.fillMaxWidth(frac).fillMaxHeight().background(
                                                if (atLive) C.grad
                                                else Brush.horizontalGradient(listOf(C.warn, C.warn))
                                            )
                                        )
                                    }
                                    Box(
                                        Modifier.fillMaxWidth(frac.coerceAtLeast(0.001f)),
                                        contentAlignment = Alignment.CenterEnd,
                                    ) {
                                        Box(
                                            Modifier.size(14.dp).clip(RoundedCornerShape(7.dp))
                                                .background(Color.White)
                                        )
                                    }
                                }
                                Spacer(Modifier.height(4.dp))
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Txt(
                                        if (window > 0L) hhmm(now - window) else "", 12.sp, C.muted,
                                        modifier = Modifier.weight(1f),
                                    )
                                    Txt(
                                        (if (paused) "\u23f8 PAUSED   " else "") +
                                            (if (atLive) "Live"
                                            else "\u2212" + fmt(behind * 1000) +
                                                " behind live  \u00b7  playing " + hhmm(now - behind)),
                                        12.sp,
                                        if (atLive && !paused) C.ok else C.warn,
                                        FontWeight.SemiBold,
                                        maxLines = 1,
                                    )
                                    Txt(
                                        hhmm(now), 12.sp, C.muted,
                                        modifier = Modifier.weight(1f), align = TextAlign.End,
                                    )
                                }
                            }
                            Spacer(Modifier.width(18.dp))
                            FocusBox(
                                Modifier,
                                RoundedCornerShape(24.dp),
                                {
                                    touch++
                                    Shift.goLive()
                                },
                                bg = if (atLive && !paused) Color(0x331B1B2E) else C.violet.copy(alpha = 0.35f),
                            ) { focused ->
                                Row(
                                    Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Box(
                                        Modifier.size(9.dp).clip(RoundedCornerShape(5.dp)).background(
                                            if (focused || !atLive || paused) C.bad else C.ok
                                        )
                                    )
                                    Spacer(Modifier.width(7.dp))
                                    Txt(
                                        "LIVE", 14.sp,
                                        if (focused) Color(0xFF111122) else Color.White,
                                        FontWeight.Bold, maxLines = 1,
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        if (sets) {
                            Txt("PLAYER SETTINGS", 11.sp, Color(0xFFD7D9EA), FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            Row(
                                Modifier.fillMaxWidth().onFocusChanged {
                                    setOpen = it.hasFocus
                                    if (it.hasFocus) {
                                        pinned = true
                                        touch++
                                    }
                                },
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                val fav = cur != null && Repo.isFav(cur.id)
                                val audio = remember(Player.tracks) { audioSummary() }
                                SetTile(
                                    Ic.grid, "Multiview", "Watch up to " + Multi.devMax + " at once", true,
                                    Modifier.weight(1f).focusRequester(setFr),
                                ) {
                                    touch++
                                    layPick = true
                                }
                                if (cur != null) {
                                    SetTile(
                                        Ic.star,
                                        if (fav) "Remove Favorite" else "Add to Favorites",
                                        if (fav) "In your Favorites" else "Star this channel",
                                        false,
                                        Modifier.weight(1f),
                                    ) {
                                        touch++
                                        Repo.toggleFavToast(cur)
                                    }
                                }
                                SetTile(Ic.cc, "Audio & Subtitles", audio, false, Modifier.weight(1f)) {
                                    touch++
                                    audioDlg = true
                                }
                                // Picture is clamped to 0..2 for the label. The click cycles 0, 1,
                                // 2, 0 and saves the choice.
                                SetTile(
                                    Ic.aspect, "Picture size",
                                    listOf("Fit", "Zoom", "Stretch")[Player.picture.coerceIn(0, 2)],
                                    false, Modifier.weight(1f),
                                ) {
                                    touch++
                                    Player.picture = (Player.picture + 1) % 3
                                    Profiles.savePicture(Player.picture)
                                    Nav.toast = "Picture size: " + listOf("Fit", "Zoom", "Stretch")[Player.picture]
                                }
                                if (ChannelReport.available()) {
                                    SetTile(
                                        Ic.bug, "Report channel issue", "Audio, picture, offline\u2026",
                                        false, Modifier.weight(1f),
                                    ) {
                                        touch++
                                        ChannelReport.show(r, cur)
                                    }
                                }
                                else if (BugReport.available()) {
                                    SetTile(
                                        Ic.bug, "Report a problem", "Send it to support",
                                        false, Modifier.weight(1f),
                                    ) {
                                        touch++
                                        BugReport.show("from player: " + r.title + " (live)")
                                    }
                                }
                                SetTile(Ic.gear, "Settings", "Playback & account", false, Modifier.weight(1f)) {
                                    leave(4)
                                }
                            }
                            Spacer(Modifier.height(4.dp))
                            Txt(
                                "\u25b2 back", 11.sp, Color(0xFFB4B8D0),
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                            )
                        } else {
                            recent.isEmpty()
                            Txt("RECENTLY VIEWED", 11.sp, Color(0xFFD7D9EA), FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            LazyRow(
                                Modifier.onFocusChanged {
                                    histOpen = it.hasFocus
                                    if (it.hasFocus) {
                                        pinned = true
                                        touch++
                                    }
                                },
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Guide chip (back to the guide), one chip per recent channel (OK
                                // tunes, hold OK asks to remove), then Clear.
                                item("guide") { PlayerHistChipItem(touchS, menuS, rS)(this) }
                                items(
                                    recent.size,
                                    key = PlayerRecentItemsKey(PlayerRecentKey.INSTANCE, recent),
                                    contentType = PlayerRecentItemsType(recent),
                                ) { i ->
                                    HistChipItem(recent, cur, last, chipFr, histFr, touchS, rS, chromeS, pinnedS, rmIdxS, rmAskS)(this, i)
                                }
                                item("clear") { PlayerHistoryList(recent, touchS, fr)(this) }
                            }
                        }
                    }
                    if (Env.tv && live) {
                        Txt(
                            if (sets) "\u25c0\u25b6 pick  \u00b7  OK choose  \u00b7  \u25b2 back to channels  \u00b7  Back hides"
                            else "\u25b2 time controls  \u00b7  \u25c0\u25b6 pick a channel  \u00b7  OK play  \u00b7  hold OK remove  \u00b7  \u25bc settings  \u00b7  OK OK or Menu = settings",
                            12.sp,
                            Color(0xFFC9CCE0),
                            FontWeight.Medium,
                            Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp),
                        )
                    }
                    if (Env.tv && !live) {
                        Txt(
                            "\u25c0\u25b6 10s  \u00b7  OK pause  \u00b7  double-tap OK or \u25bc menu",
                            12.sp,
                            Color(0xFFC9CCE0),
                            FontWeight.Medium,
                            Modifier.align(Alignment.CenterHorizontally).padding(bottom = 2.dp),
                        )
                    }
                }
            }
        }
        val asking = rmAsk
        if (asking != null) {
            val keep = remember { FocusRequester() }
            val arm = rememberOkArm()
            AutoFocus(keep, asking.id)
            // Dismissing keeps rmIdx, so focus returns to the chip's position.
            Modal(PlayerScreenHistoryAction(arm, rmAskS, histRefocusS)::invoke) {
                DlgCard(Modifier.okArm(arm), 400.dp) {
                    PlayerRemoveDialogContent(asking, keep, arm, rmIdxS, rmAskS, histRefocusS)(this)
                }
            }
        }
        if (audioDlg) {
            AudioDialog({ audioDlg = false })
        }
        if (layPick) {
            LayoutPicker(false, { layPick = false }) { lay ->
                layPick = false
                val chan = cur
                // Without a source on the request, Repo's live source is used. Multiview starts
                // only with both a channel and a source.
                val xt = r.xt ?: Repo.xtLive
                if (chan != null && xt != null) {
                    Diag.add("multiview " + lay.label)
                    // The chrome and settings are hidden before multiview takes over.
                    chrome = false
                    pinned = false
                    sets = false
                    Multi.enter(lay, chan, xt)
                    mv = true
                }
            }
        }
        if (mv) {
            MultiView { picked ->
                mv = false
                if (picked != null) {
                    val c = picked.first
                    val xt = picked.second
                    // A pick from Repo's live source passes null, so tune keeps the request's own
                    // source.
                    tune(c, if (xt.key == Repo.xtLive?.key) null else xt)
                } else {
                    // Closing multiview without a pick restarts the current request.
                    Player.start(r)
                }
                Player.cap(false)
            }
        }
        if (menu) {
            PlayerMenu(
                r,
                cur,
                last,
                {
                    // The menu closes before tuning, so its close effect refocuses the surface.
                    menu = false
                    tune(it)
                },
                {
                    val chan = cur
                    if (chan != null) Repo.toggleFavToast(chan)
                },
                { leave(it) },
                { menu = false },
                { audioDlg = true },
            )
        }
    }
}
