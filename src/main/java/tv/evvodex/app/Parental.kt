package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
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
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.security.MessageDigest
import java.util.UUID

// Parental PIN gate. The PIN is stored in sp as a salted SHA-256 hash, never in
// the clear; a correct entry can open a timed unlock window.
object Parental {

    // One PIN prompt: what the dialog shows and what runs after a correct entry.
    class Req(
        val mode: Int,            // 0 = enter the existing PIN, 1 = choose a new one
        val title: String,
        val sub: String,
        val session: Boolean,     // a correct entry also opens the unlock window
        val onOk: () -> Unit,
    )

    // What the dialog is currently asking — reactive so any screen can open it.
    var req by mutableStateOf<Req?>(null)

    // elapsedRealtime() at which the unlock window closes (Long.MAX_VALUE = never).
    var until by mutableLongStateOf(0L)
    /**
     * Lockout state lives only in memory, so a process restart clears both the failure count and
     * any running lockout.
     */
    var lockUntil = 0L
    var fails = 0

    // A channel is locked when its live category is locked.
    fun chanLocked(c: Chan): Boolean = needPin("live", c.cat)

    // Monotonic clock for unlock deadlines. Survives wall-clock changes.
    fun now() = SystemClock.elapsedRealtime()

    /**
     * Reading CatPrefs.ver ties the result to the version that every setter bumps, so readers
     * recompute after a change.
     */
    fun hasPin(): Boolean { CatPrefs.ver; return raw().isNotEmpty() }

    // True when a PIN exists and the active profile isn't a restricted one.
    val on: Boolean get() { CatPrefs.ver; return raw().isNotEmpty() && !restricted }

    var auto: Boolean
        get() { CatPrefs.ver; return (Store.sp.getString("pc_auto", "1") ?: "1") == "1" }
        set(v) { Store.sp.edit().putString("pc_auto", if (v) "1" else "0").apply(); CatPrefs.ver++ }
    // Hide locked content instead of prompting for it.
    var hideMode: Boolean
        get() { CatPrefs.ver; return (Store.sp.getString("pc_hide", "0") ?: "0") == "1" }
        set(v) { Store.sp.edit().putString("pc_hide", if (v) "1" else "0").apply(); CatPrefs.ver++ }

    var lockSettings: Boolean
        get() { CatPrefs.ver; return (Store.sp.getString("pc_set", "0") ?: "0") == "1" }
        set(v) { Store.sp.edit().putString("pc_set", if (v) "1" else "0").apply(); CatPrefs.ver++ }

    // Run `run` only once authorised to make a settings change: with a PIN set, a
    // restricted profile or a closed window must enter the PIN first.
    fun confirm(run: () -> Unit) {
        // unlocked() always returns true on a restricted profile because `on` is false there, so
        // restricted is tested on its own to still demand the PIN.
        if (hasPin() && (restricted || !unlocked())) req = Req(0, "Parental PIN", "Enter your PIN to make this change.", false, run)
        else run()
    }

    // Whether profiles are on and the active one has a content-rating cap.
    val restricted: Boolean get() = Profiles.enabled && Profiles.cur.score > 0

    // Run an action that touches possibly-locked content: straight through when
    // the gate is off or the window is open, otherwise prompt and only then run.
    fun ask(run: () -> Unit) {
        if (on && !unlocked()) req = Req(0, "Locked", "Enter your PIN to continue.", true, run)
        else run()
    }

    // Same, for folder-scoped locks (kind = live/vod/series).
    fun guard(kind: String, cat: String, run: () -> Unit) {
        if (needPin(kind, cat)) ask(run) else run()
    }

    // Same, for a playable Chan.
    fun guardChan(c: Chan, run: () -> Unit) {
        if (chanLocked(c)) ask(run) else run()
    }

    // Set up / change a PIN via the standard dialog flow.
    fun setup(done: () -> Unit) { req = Req(1, "Set a PIN", "Choose a 4-digit PIN.", false, done) }

    // ── Unlock window ─────────────────────────────────────────────────────────
    // Open the window for the configured duration; a negative duration never closes it.
    fun grant() {
        val m = mins
        // Long arithmetic, e.g. 15 minutes gives now() + 900_000 ms.
        until = if (m < 0) Long.MAX_VALUE else now() + m * 60_000L; CatPrefs.ver++
    }
    fun lockNow() { until = 0; CatPrefs.ver++ }
    /**
     * With the gate off, everything counts as unlocked.
     */
    fun unlocked(): Boolean { CatPrefs.ver; return !on || now() < until }

    fun needPin(kind: String, cat: String) = on && !unlocked() && CatPrefs.isLocked(kind, cat)

    // Drop Live channels whose category is currently blocked.
    fun filterChans(l: List<Chan>): List<Chan> {
        val blockedLive = CatPrefs.blockedNow("live")
        return if (blockedLive.isNotEmpty()) l.filter { it.cat !in blockedLive } else l
    }

    // Total folder locks across all kinds.
    fun lockedTotal(): Int = listOf("live", "vod", "series").sumOf { CatPrefs.lockedIds(it).size }

    fun hidesLocked(): Boolean = on && hideMode && !unlocked()

    // Prompt for the PIN to open locked groups; does nothing while the gate is off.
    fun unlockNow(run: () -> Unit = {}) {
        // While the gate is off, run is not called either.
        if (!on) return
        req = Req(0, "Unlock", "Enter your PIN to open locked groups.", true, run)
    }

    // Verify the current PIN before running `run`. No PIN set → proceed immediately.
    fun verify(run: () -> Unit) {
        // With no PIN, nothing is verified and run goes ahead.
        if (!hasPin()) { run(); return }
        req = Req(0, "Current PIN", "Enter your current PIN.", false, run)
    }

    fun setPin(p: String) {
        // The first 8 characters of a UUID string are hex digits, so the salt contains no ':'.
        val salt = UUID.randomUUID().toString().take(8)
        Store.sp.edit().putString("pc_pin", "$salt:${hash(salt, p)}").apply()
        // Any new PIN closes an open unlock window.
        until = 0; CatPrefs.ver++
    }
    /**
     * "-" reads as no PIN in raw().
     */
    fun removePin() { Store.sp.edit().putString("pc_pin", "-").apply(); until = 0; CatPrefs.ver++ }
    /**
     * Returns false when no PIN is stored, since "" splits into one part. A salt of UUID hex
     * characters and a hex hash never contain ':', so a stored value always splits into exactly
     * two parts.
     */
    fun check(p: String): Boolean { val a = raw().split(":"); return a.size == 2 && hash(a[0], p) == a[1] }

    // Stored unlock duration in minutes; 0 reads as 5.
    var mins: Int
        get() {
            CatPrefs.ver
            // A missing or non-numeric value reads as 15; a negative one keeps the window open
            // until lockNow().
            val m = (Store.sp.getString("pc_mins", "15") ?: "15").toIntOrNull() ?: 15
            return if (m == 0) 5 else m
        }
        set(m) { Store.sp.edit().putString("pc_mins", m.toString()).apply(); CatPrefs.ver++ }

    // Stored "salt:hash", or "" when no PIN is set ("-" marks a removed PIN).
    private fun raw() = Store.sp.getString("pc_pin", "")?.takeIf { it != "-" } ?: ""
    private fun hash(s: String, p: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest("$s:$p".toByteArray())
        // 32 digest bytes become 64 lowercase hex characters.
        return d.joinToString("") { "%02x".format(it) }
    }

    // PIN dialog host, plus the effects that keep locks in force.
    @Composable fun Host() {
        // When the unlock window runs out, bump the version so locked content
        // is recomputed.
        val epoch = until
        LaunchedEffect(epoch) {
            // 0 means locked and MAX_VALUE means the window never closes; neither needs a timer.
            if (epoch > 0L && epoch != Long.MAX_VALUE) {
                val left = epoch - now()
                // The extra 50 ms ensures now() has passed until when ver bumps, so unlocked()
                // already reads false on recompute. A deadline already past bumps immediately.
                if (left > 0L) delay(left + 50L)
                CatPrefs.ver++
            }
        }

        // On any lock change, stop live playback of a channel that is now locked.
        val liveVer = CatPrefs.ver
        // Re-runs on every version bump, so any lock or window change rechecks the playing
        // channel.
        LaunchedEffect(liveVer) {
            val id = Nav.liveId.takeIf { it != 0 }
            val chan = if (id != null) Repo.channels.firstOrNull { it.id == id } else null
            if (chan != null && Player.current?.live == true &&
                Nav.play == null && chanLocked(chan)) {
                Player.stop()
                Nav.toast = "Locked — enter your PIN to watch this."
            }
        }

        // ── DIALOG ─
        val r = req ?: return
        // Keyed on r, so each new prompt starts with empty entry state.
        var pin by remember(r) { mutableStateOf("") }
        var firstPin by remember(r) { mutableStateOf<String?>(null) }
        var again by remember(r) { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        // The card keeps the dialog's lines in one column over the scrim.
        Modal(onDismiss = { req = null }) { DlgCard(width = 420.dp) {
            Text(if (again) "Confirm the PIN" else r.title, color = Gold, style = TitleL); Gap(6)
            Text(if (again) "Enter it once more to make sure you don't forget it."
                 else r.sub, color = SoftInk, style = Body)
            Dots(length = pin.length, mod = Modifier.fillMaxWidth().padding(top = 12.dp), tint = SoftBlue, okTint = Ok)
            // Length hint only while choosing a new PIN.
            if (r.mode == 1) {
                Gap(6)
                val bad = pin.isNotEmpty() && pin.length !in 4..8
                Text(if (bad) "A PIN must be 4 to 8 digits." else "Use 4 to 8 digits.",
                     color = if (bad) FocusRed else SoftInk, style = Lbl)
            }
            Gap(16); ThemeKeypad({ pin += it }, { pin = pin.dropLast(1) })
            Gap(14); Text("← Delete   |   OK Confirm", color = SoftInk, style = Hint)
            if (r.mode == 1) { Gap(10); Text("Your PIN stays on this box only — it is never sent anywhere.",
                color = SoftInk, style = Hint) }

            // New PIN: enter it, then repeat it. Existing PIN: check it, then run onOk.
            val approve: () -> Unit = {
                if (r.mode == 1 && !again) {
                    // An entry outside 4..8 digits is ignored here; the hint above already shows
                    // it in red.
                    if (pin.length in 4..8) { firstPin = pin; pin = ""; again = true }
                } else if (r.mode == 1) {
                    // req is cleared before onOk so that onOk can open a new prompt without it
                    // being overwritten.
                    if (pin == firstPin) { setPin(pin); req = null; r.onOk() }
                    else { Nav.toast = "PINs do not match."; pin = ""; firstPin = null; again = false }
                } else if (now() < lockUntil) {
                    Nav.toast = "Too many wrong PINs. Try again later."; pin = ""
                } else if (check(pin)) {
                    fails = 0; lockUntil = 0L
                    // Only session prompts open the unlock window; settings confirmations do not.
                    if (r.session) grant()
                    req = null; r.onOk()
                } else {
                    // fails is only reset by a correct entry, so once it reaches 5, every further
                    // miss restarts the 60-second lockout.
                    fails++
                    if (fails >= 5) lockUntil = now() + 60_000L
                    Nav.toast = "Wrong PIN. Try again."; pin = ""
                }
            }
            Gap(18)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Btn("Cancel", primary = false) { req = null }
                Btn(if (r.mode == 1 || again) "OK" else "Unlock", approve)
            }

            // Forgotten PIN: signing out clears it and returns to the login screen.
            if (r.mode == 0) {
                Gap(14)
                Text("Forgot your PIN? Sign out to clear it, then sign in again.",
                     color = SoftInk, style = Hint)
                Gap(8)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Btn("Sign out", primary = false) {
                        scope.launch {
                            // A failed logout call is ignored; the PIN is removed either way.
                            try { Net.panel("logout", "POST") } catch (e: Exception) { }
                            removePin()
                            req = null
                            Nav.needLogin = true
                        }
                    }
                    Btn("Cancel", primary = false) { req = null }
                }
            }
        } }
    }
}

// One dot per digit entered, at least four; they take okTint once the length makes a valid PIN.
@Composable
private fun Dots(length: Int, mod: Modifier = Modifier, tint: Color, okTint: Color) {
    val c = if (length in 4..8) okTint else tint
    Row(mod, horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally)) {
        repeat(maxOf(4, length)) { i ->
            Box(Modifier.size(14.dp).clip(CircleShape).background(if (i < length) c else Color(0x33FFFFFF)))
        }
    }
}

// On-screen digit keypad for the PIN dialog; the remote's digit keys and delete work too.
@Composable
private fun ThemeKeypad(onDigit: (String) -> Unit, onDelete: () -> Unit) {
    // Attached to the '5' key, so the keypad opens with focus on the middle key.
    val five = remember { FocusRequester() }
    AutoFocus(five)
    Column(
        Modifier.fillMaxWidth().onKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
            // Keycodes 7..16 are KEYCODE_0..KEYCODE_9 and 144..153 the numpad digits.
            when (val code = e.nativeKeyEvent.keyCode) {
                in 7..16 -> { onDigit((code - 7).toString()); true }
                in 144..153 -> { onDigit((code - 144).toString()); true }
                android.view.KeyEvent.KEYCODE_DEL -> { onDelete(); true }
                else -> false
            }
        },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // '<' is the delete key.
        listOf("123", "456", "789", "<0").forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { d ->
                    val m = if (d == '5') Modifier.focusRequester(five) else Modifier
                    FocusBox(m.size(76.dp, 50.dp), RoundedCornerShape(12.dp), { if (d == '<') onDelete() else onDigit(d.toString()) }, bg = ThemeColors.panel2) { focused ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            if (d == '<') Icon2(Ic.back, if (focused) FocusInk else ThemeColors.muted, 22.dp)
                            else Txt(d.toString(), 22.sp, if (focused) FocusInk else ThemeColors.text, FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
