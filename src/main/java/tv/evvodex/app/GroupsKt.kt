/*
 * Builds the Compose settings screens for playlist groups and parental control, plus a four-digit
 * PIN dialog and small card, chip and button helpers. GroupsPage works out which sections the
 * current playlist offers from Repo and asks Repo to load a section when CatPrefs holds nothing
 * for it. It then lists that section's groups in CatPrefs order, and moves, send-to-top, hide and
 * lock all go through CatPrefs or the action objects. PinPad keeps the typed digits in one
 * MutableState that it shares with pinAdd, pinBack and the digit, back and zero actions. When the
 * fourth digit arrives, that state is cleared and onPin receives the code.
 */
package tv.evvodex.app

import android.view.KeyEvent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GroupsPage() {
    rememberCoroutineScope()
    val repo = Repo
    // The section list is rebuilt only when one of the three Repo sources changes. A section
    // appears only when its source is non-null, so the list can hold zero to three pairs of id and
    // label.
    val secs = remember(repo.xtLive, repo.xtVod, repo.xtSeries) {
        listOfNotNull(
            if (repo.xtLive != null) "live" to "Live TV" else null,
            if (repo.xtVod != null) "vod" to "Movies" else null,
            if (repo.xtSeries != null) "series" to "Shows" else null
        )
    }
    val secState = remember { mutableStateOf("live") }
    var sec by secState
    // If the selected section is not offered, selection falls back to the first one offered. For
    // example, with only Movies and Shows present, "live" becomes "vod". With no sections at all
    // it stays "live", and the empty-playlist message below handles that case.
    if (secs.isNotEmpty() && secs.none { it.first == sec }) sec = secs.first().first

    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val profileId = repo.sys?.id
    // Keyed on the section and the playlist id, so switching either reruns the check. A load
    // starts only when CatPrefs has no raw groups for that section, which means revisiting a
    // loaded section fetches nothing. Any section id other than "live" or "vod" loads shows.
    LaunchedEffect(sec, profileId) {
        if (CatPrefs.raw(sec).isEmpty()) {
            loading = true; failed = false
            try {
                when (sec) {
                    "live" -> Repo.loadLive()
                    "vod"  -> Repo.loadMovies()
                    else   -> Repo.loadShows()
                }
            } catch (e: Exception) {
                // a failed load leaves the list empty and says so below
                failed = true
            }
            // Reached after both success and a caught exception, so the loading flag always drops
            // once the try block ends.
            loading = false
        }
    }

    CatPrefs.ver
    val all = CatPrefs.ordered(sec)
    val hid = CatPrefs.hidden(sec)
    val cnt = counts(sec)
    // The grabbed group id is tied to the section, so switching sections drops any group that was
    // picked up.
    var grab by remember(sec) { mutableStateOf<String?>(null) }

    // Only the first rows are rendered; "Show more" reveals the next chunk.
    val limitState = remember(sec) { mutableStateOf(60) }
    var limit by limitState

    // Focus requesters are cached per group id and per section, so a row keeps the same requester
    // while it moves through the list.
    val frs = remember(sec) { HashMap<String, FocusRequester>() }
    val sys = repo.session?.systems ?: emptyList()

    SCardG("Playlist groups") {
        Txt(
            "Put the groups you watch most at the top. Hidden groups disappear from the guide, Movies and Shows lists (Search still finds everything). The order is saved for each playlist.",
            12.sp, ThemeColors.muted, lineHeight = 17.sp
        )
        // The playlist picker is shown only when the account has two or more playlists.
        if (sys.size > 1) {
            Spacer(Modifier.height(10.dp))
            Txt("Playlist", 12.sp, ThemeColors.muted, FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            FlowRowCompat { sys.forEach { s -> MiniChip(s) } }
        }
        Spacer(Modifier.height(10.dp))
        FlowRowCompat {
            secs.forEach { (id, label) ->
                SectionChip(id, label, sec == id) { sec = id; grab = null }
            }
        }
    }

    // Returning early still leaves the header card above with its explanation, but shows nothing
    // to reorder.
    if (secs.isEmpty()) {
        Txt("This playlist has no live TV, movies or shows.", 13.sp, ThemeColors.muted)
        return
    }

    SCardG(null) {
        // Counts only hidden ids that are present in the current list, so hidden entries for
        // groups the provider no longer sends are not included.
        val hidden = all.count { it.id in hid }
        val custom = CatPrefs.customOrder(sec)
        Txt("${all.size} groups  ·  $hidden hidden  ·  " +
                (if (custom) "your order" else "provider's order"),
            12.sp, ThemeColors.text, FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        FlowRowCompat {
            Txt("Move", 10.sp, ThemeColors.muted)
        }
        Spacer(Modifier.height(8.dp))
        val pickupHelpText = if (Env.tv)
            "Press OK on a group to pick it up, then Up/Down to move it and OK to drop it. Hold OK to send it straight to the top. Move right for hide and lock."
        else
            "Use ▲ ▼ to move a group. Long-press a group to send it to the top. The eye hides it, the padlock locks it."
        Txt(pickupHelpText, 11.sp, ThemeColors.muted, lineHeight = 16.sp)
    }

    // The message is picked in order: loading, then failure, then a plain empty list. An empty
    // list after a successful load therefore reads "No groups from your provider yet."
    if (all.isEmpty()) {
        // While the first load is running, say so instead of reporting an empty list.
        val msg = if (loading) "Loading groups…" else if (failed) "Couldn't load the groups from your provider."
            else "No groups from your provider yet."
        Txt(msg, 13.sp, ThemeColors.muted, modifier = Modifier.padding(8.dp))
        return
    }

    SCardG(null) {
        // key(e.id) ties each row's remembered state, such as its BringIntoViewRequester, to the
        // group rather than its position, so reordering does not give a row another group's state.
        all.take(limit).forEachIndexed { i, e ->
            key(e.id) {
                val id = e.id
                val fr = frs.getOrPut(id) { FocusRequester() }
                val inGrab = grab == id
                val isHidden = id in hid
                val auto = CatPrefs.isAuto(sec, id)
                val bring = remember { BringIntoViewRequester() }
                // i is part of the key, so each time the grabbed row changes position the effect
                // runs again. It scrolls the row into view and puts focus back on it, which keeps
                // Up and Down steering the same group.
                LaunchedEffect(i, inGrab) {
                    if (inGrab) {
                        bring.bringIntoView()
                        fr.requestFocus()
                    }
                }

                // d is -1 for up and 1 for down. The index CatPrefs.move returns decides whether
                // the visible chunk must grow.
                fun step(d: Int) {
                    val at = CatPrefs.move(sec, id, d)
                    // keep the moved group inside the rendered chunk
                    if (at >= limit - 1) limit = at + 2
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                        .bringIntoViewRequester(bring),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Row layout: the group label takes the remaining width, followed by the up,
                    // down, hide and lock buttons.
                    FocusBox(
                        Modifier
                            .weight(1f)
                            .focusRequester(fr)
                            .onKeyEvent { ev ->
                                if (!inGrab || ev.type != KeyEventType.KeyDown) return@onKeyEvent false
                                // Up and Down step the group by one and return true. That stops
                                // focus from leaving the row while it is grabbed.
                                when (ev.nativeKeyEvent.keyCode) {
                                    KeyEvent.KEYCODE_DPAD_UP -> { step(-1); true }
                                    KeyEvent.KEYCODE_DPAD_DOWN -> { step(1); true }
                                    else -> false
                                }
                            },
                        RoundedCornerShape(10.dp),
                        { grab = if (inGrab) null else id },
                        { CatPrefs.toTop(sec, id); grab = null; fr.requestFocus() },
                        inGrab,
                        Color(0x0DFFFFFF),
                        scale = false
                    ) { _ ->
                        Txt(
                            "${i + 1}.  ${e.name}" + (cnt[id]?.let { "  ($it)" } ?: "") +
                                    (if (auto) "  · auto" else ""),
                            13.sp,
                            if (isHidden) ThemeColors.muted else ThemeColors.text,
                            if (inGrab) FontWeight.SemiBold else FontWeight.Normal,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                    MiniBtn(Ic.Up, ThemeColors.muted, onClick = { step(-1) })
                    Spacer(Modifier.width(4.dp))
                    MiniBtn(Ic.Down, ThemeColors.muted, onClick = { step(1) })
                    Spacer(Modifier.width(8.dp))
                    // Hidden groups get the warning tint and the active state. Visible groups get
                    // the ok tint.
                    MiniBtn(if (isHidden) Ic.EyeOff else Ic.Eye,
                        if (isHidden) ThemeColors.warn else ThemeColors.ok, isHidden, ToggleHiddenAction(e, isHidden, secState))
                    Spacer(Modifier.width(4.dp))
                    // The lock state is read fresh from CatPrefs for each row.
                    val isLockedId = id in CatPrefs.lockedIds(sec)
                    MiniBtn(if (isLockedId) Ic.Lock else Ic.LockOpen,
                        if (isLockedId) ThemeColors.warn else ThemeColors.muted, isLockedId, LockAction(e, secState, isLockedId))
                }
            }
        }
        // Appears only while some groups are still not rendered. With 150 groups and a limit of 60
        // it reads "Show more (90 left)".
        if (all.size > limit) {
            Spacer(Modifier.height(8.dp))
            Btn("Show more (${all.size - limit} left)", IncreaseLimitAction(limitState), Modifier, false)
        }
    }
}

@Composable
fun ParentalPage() {
    CatPrefs.ver
    // Parental.on chooses between the set-a-PIN invitation and the status view with lock controls.
    // The rules cards are shown only when it is on.
    val on = Parental.on
    SCardG("Parental control") {
        if (!on) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(Ic.Lock, ThemeColors.muted, Color(0x14FFFFFF), 44.dp, 13.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Txt("No PIN set", 15.sp, ThemeColors.text, FontWeight.Bold)
                    Txt("Set a 4-digit PIN to lock groups (live TV, movies or shows), and optionally Settings.",
                        12.sp, ThemeColors.muted, lineHeight = 16.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            Btn("Set a PIN", onClick = SetupParentalAction, icon = Ic.Lock)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(Ic.Lock, ThemeColors.ok, ThemeColors.ok.copy(alpha = 0.12f), 44.dp, 13.dp,
                    ThemeColors.ok.copy(alpha = 0.3f))
                Spacer(Modifier.width(12.dp))
                Column {
                    Txt("PIN is on", 15.sp, ThemeColors.ok, FontWeight.Bold)
                    // The count is pluralised: 1 gives "1 locked group" and 0 gives "0 locked
                    // groups". The text also reports whether a session is unlocked right now.
                    Txt("${Parental.lockedTotal()} locked group${if (Parental.lockedTotal()==1) "" else "s"}  ·  ${if (Parental.unlocked()) "unlocked right now" else "locked"}",
                        12.sp, ThemeColors.muted)
                }
            }
            Spacer(Modifier.height(12.dp))
            FlowRowCompat { GroupsLockSection() }
        }
    }
    if (on) {
        SCardG("Rules") {
            `ComposableSingletons$GroupsKt`.rulesHeader()
            `ComposableSingletons$GroupsKt`.rules(this)
        }
        SCardG(null, `ComposableSingletons$GroupsKt`.rulesNote)
    }
}

// Four-digit PIN dialog with an on-screen keypad; digit and delete keys work too.
@Composable
fun PinPad(
    title: String,
    sub: String,
    error: String,
    onPin: (String) -> Unit,
    onCancel: () -> Unit,
    extra: (@Composable () -> Unit)? = null
) {
    val pinState = remember { mutableStateOf("") }
    val pin by pinState
    // This requester is attached to the "5" key, and AutoFocus is given it, so keypad focus starts
    // on the centre digit.
    val five = remember { FocusRequester() }
    AutoFocus(five)

    DlgCard(
        modifier = Modifier.onKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
            // Android key codes 7 to 16 are the top-row digits 0 to 9, and 144 to 153 are the
            // numpad digits 0 to 9. Subtracting the base gives the digit: code 12 gives '5' and
            // code 150 gives '6'. KEYCODE_DEL removes one digit.
            when (val code = e.nativeKeyEvent.keyCode) {
                in 7..16 -> { pinAdd(onPin, pinState, '0' + (code - 7)); true }
                in 144..153 -> { pinAdd(onPin, pinState, '0' + (code - 144)); true }
                KeyEvent.KEYCODE_DEL -> { pinBack(pinState); true }
                else -> false
            }
        },
        width = 340.dp
    ) {
        // A local keypad key that shadows the runtime key() inside this dialog. It shows the label
        // when one is given, otherwise the icon, and uses a dark tint while focused.
        @Composable
        fun key(label: String?, icon: ImageVector?, modifier: Modifier = Modifier, onClick: () -> Unit) {
            FocusBox(modifier.size(76.dp, 50.dp), RoundedCornerShape(12.dp), onClick, null, false, ThemeColors.panel2) { focused ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (label != null) {
                        Txt(label, 22.sp, if (focused) Color(0xFF111122) else ThemeColors.text, FontWeight.SemiBold)
                    } else if (icon != null) {
                        Icon2(icon, if (focused) Color(0xFF111122) else ThemeColors.muted, 22.dp)
                    }
                }
            }
        }

        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            IconTile(Ic.Lock, ThemeColors.accent, ThemeColors.accent.copy(alpha = 0.14f), 46.dp, 14.dp,
                ThemeColors.accent.copy(alpha = 0.35f))
            Spacer(Modifier.height(10.dp))
            Txt(title, 19.sp, ThemeColors.text, FontWeight.Bold, align = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            Txt(sub, 12.sp, ThemeColors.muted, lineHeight = 17.sp, align = TextAlign.Center)
            Spacer(Modifier.height(14.dp))
            // Four dots, filled from the left for each digit typed so far. With "12" the first two
            // are filled.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                (0 until 4).forEach { i ->
                    Box(
                        Modifier
                            .size(14.dp)
                            .clip(CircleShape)
                            .background(if (i < pin.length) ThemeColors.accent else Color(0x33FFFFFF))
                    )
                }
            }
            // The height is fixed, so the keypad does not shift when an error message appears or
            // clears.
            Box(Modifier.height(24.dp), contentAlignment = Alignment.Center) {
                if (error.isNotEmpty()) {
                    Txt(error, 12.sp, ThemeColors.bad, FontWeight.Medium, align = TextAlign.Center)
                }
            }
            // Three rows of digits, with 1 2 3 at the top as on a phone keypad.
            listOf("123", "456", "789").forEach { row ->
                Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { d ->
                        key(d.toString(), null, if (d == '5') Modifier.focusRequester(five) else Modifier, PinDigitAction(d, onPin, pinState))
                    }
                }
            }
            // The bottom row holds delete, zero and cancel.
            Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                key(null, Ic.Back, onClick = PinBackAction(pinState))
                key("0", null, onClick = PinZeroAction(onPin, pinState))
                key(null, Ic.Close, onClick = PinCancelAction(onCancel))
            }
            if (extra != null) {
                Spacer(Modifier.height(8.dp))
                extra()
            }
        }
    }
}

// One PinPad digit: the fourth one completes the PIN.
internal fun pinAdd(onPin: (String) -> Unit, pinState: MutableState<String>, d: Char) {
    var pin by pinState
    // Digits beyond the fourth are ignored. That cannot normally happen, because the fourth digit
    // clears the entry.
    if (pin.length < 4) {
        pin += d
        // The code is copied and the state is cleared before onPin runs, so a rejected PIN leaves
        // the dots empty for the next try. Typing '4' after "123" calls onPin("1234") with the
        // state already "".
        if (pin.length == 4) { val p = pin; pin = ""; onPin(p) }
    }
}

/**
 * Removes the last typed digit. Nothing happens when the entry is already empty.
 */
internal fun pinBack(pinState: MutableState<String>) {
    var pin by pinState
    if (pin.isNotEmpty()) pin = pin.dropLast(1)
}

@Composable
private fun SCardG(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColors.panel, RoundedCornerShape(16.dp))
            .border(1.dp, ThemeColors.line, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        if (title != null) {
            Txt(title.uppercase(), 11.sp, ThemeColors.muted, FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
        }
        content()
    }
    Spacer(Modifier.height(12.dp))
}

@Composable
fun SettingsLockedScreen() {
    // The only focus target on this screen is the Enter PIN button, which receives focus when the
    // screen opens.
    val first = remember { FocusRequester() }
    AutoFocus(first)
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconTile(Ic.Lock, ThemeColors.accent, ThemeColors.accent.copy(alpha = 0.14f), 64.dp, 20.dp,
            ThemeColors.accent.copy(alpha = 0.35f))
        Spacer(Modifier.height(14.dp))
        Txt("Settings are locked", 20.sp, ThemeColors.text, FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Txt("Enter your parental PIN to continue.", 13.sp, ThemeColors.muted)
        Spacer(Modifier.height(16.dp))
        Btn("Enter PIN", onClick = UnlockNowAction, modifier = Modifier.focusRequester(first), icon = Ic.Lock)
    }
}

@Composable
private fun MiniBtn(icon: ImageVector, tint: Color, on: Boolean = false, onClick: () -> Unit) {
    FocusBox(Modifier.size(40.dp), RoundedCornerShape(10.dp), onClick, null, on, Color(0x14FFFFFF), scale = false) { focused ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon2(icon, if (focused) Color(0xFF111122) else tint, 20.dp)
        }
    }
}

/**
 * Item counts per group id for the section. Any id other than "live" or "vod" returns the series
 * counts.
 */
private fun counts(s: String): Map<String, Int> = when (s) {
    "live" -> Repo.liveCount
    "vod"  -> Repo.vodCount
    else   -> Repo.seriesCount
}

@Composable
internal fun GroupsHeader() {
    // A single-line "Rules" header row.
    Row(verticalAlignment = Alignment.CenterVertically) { Txt("Rules", 13.sp, ThemeColors.text) }
}

// One playlist of the account; picking it switches to that playlist, whose groups are then shown.
@Composable
private fun MiniChip(s: Sys) = Chip(s.name, s.id == Repo.sys?.id, { Repo.switchSystem(s.id) })

@Composable
private fun SectionChip(id: String, label: String, sel: Boolean, onClick: () -> Unit) = Chip(label, sel, onClick)
