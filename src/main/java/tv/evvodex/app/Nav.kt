package tv.evvodex.app

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

// Shared navigation / UI state, readable from any screen and the player overlay.
object Nav {
    var tab by mutableStateOf(0); var launched = false   // 4 = settings
    var play by mutableStateOf<PlayReq?>(null)            // open the full-screen player
    var playBack: (() -> Boolean)? = null   // true when it handled Back
    var detail by mutableStateOf<Any?>(null)              // open a detail page
    var gq by mutableStateOf("")                          // global search query
    var toast by mutableStateOf("")
    var needLogin by mutableStateOf(false)
    var offline by mutableStateOf(false)
    var pendingSports by mutableStateOf<SportEv?>(null)   // deferred sports play
    var exitAsk by mutableStateOf(false)
    var lastAsk by mutableStateOf(false)
    var vpnOnly by mutableStateOf(false)
    var railFocused by mutableStateOf(false)
    var leftLive = false
    var histVer by mutableStateOf(0)

    // focus requesters for the channel rail and the category column
    val railFr = FocusRequester()   // channel RAIL
    val catsFr = FocusRequester()   // CATEGORY column
    var focusCats: (() -> Unit)? = null
    var liveId by mutableStateOf(0)           // currently-playing live channel id
    var focusWant by mutableStateOf(false)    // ask ChannelRail to focus its live channel
    var resumeReq by mutableStateOf<PlayReq?>(null)   // saved player request for returnToPlayer
    var resumeTab = 0; var resumeDetail: Any? = null
    var startCat by mutableStateOf<String?>(null)
    var catVer by mutableStateOf(0)
    var inboxWant by mutableStateOf(false)    // ask settings to open straight to Messages
    var focusLive by mutableStateOf(0)        // bumped when a live player closes -> rail refocuses the live channel
    var settingsPage by mutableStateOf<String?>(null)
    var clearAsk by mutableStateOf(false)
    var signOutAsk by mutableStateOf(false)
    // current top-level page
    var section by mutableStateOf(0)
    // rail hint, null when none
    var railHint by mutableStateOf<Pair<String, Float>?>(null)
    // quick bar (search) open; profile switcher open, and whether it opened for managing profiles
    var quickOpen by mutableStateOf(false)
    var profSwitch by mutableStateOf(false)
    var profAdmin by mutableStateOf(false)

    /**
     * Reads play once up front, because play is cleared below and the Home-preview decision and
     * the refocus both need the request that was open.
     */
    fun closePlayer(toTab: Int? = null) {
        val playing = play
        // on TV, a plain live stream closed back to Home (no search, no timeshift,
        // not paused, no error) goes to Player.cap instead of being stopped
        if (Env.tv && gq.isBlank() && playing != null && playing.live &&
            playing.shift == 0L && Player.pausedAt == 0L && Player.error.isEmpty() &&
            (toTab == null || toTab == 0)) {
            Player.cap(true) // back to the Home preview pane
        } else Player.stop()
        // Cleared only after the cap/stop choice, since that choice reads the open request.
        play = null
        if (toTab != null) { detail = null; tab = toTab }
        // Live or replay players closed back to Home, or with no tab change, bump focusLive and
        // set focusWant so the rail returns to the live channel. Any other target tab leaves rail
        // focus alone.
        if ((playing?.live == true || (playing?.replayOf ?: 0) != 0) && (toTab == null || toTab == 0)) { focusLive++; focusWant = true }
    }

    // ── OK guard ──────────────────────────────────────────────────────────
    // After okGuard(), swallowOk swallows OK keys until the guard is cleared.
    // The guard auto-closes after 6 s, so it can't linger.
    private var okGuardAt = 0L
    fun okGuard() { okGuardAt = android.os.SystemClock.uptimeMillis() }
    /**
     * okGuardAt of 0 means no guard. Otherwise the guard counts as active for 6000 ms of uptime
     * after okGuard() and then lapses without being cleared.
     */
    fun okGuardActive(): Boolean = okGuardAt != 0L && android.os.SystemClock.uptimeMillis() - okGuardAt < 6000
    fun okGuardClear() { okGuardAt = 0L }
    fun openMessages() { // straight to the Messages settings page, closing any player
        tab = 4; detail = null; vpnOnly = false; settingsPage = "Messages"; inboxWant = true
        // closePlayer(toTab = 4) sets tab 4 again and clears detail. Because 4 is not Home, no
        // live-rail refocus is requested.
        if (play != null) closePlayer(toTab = 4)
    }
    fun returnToPlayer() { // bring the saved player back
        // resumeReq is consumed once, so a second call does nothing until a new request is saved.
        val r = resumeReq ?: return
        resumeReq = null
        tab = resumeTab; detail = resumeDetail; play = r
    }
    // true → swallow this OK key event.
    fun swallowOk(keyCode: Int, isLongPress: Boolean, eventType: Int): Boolean {
        // Only DPAD_CENTER, ENTER and NUMPAD_ENTER are ever swallowed. Every other key passes.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return false
        if (!okGuardActive()) return false
        if (isLongPress) { okGuardClear(); return true }   // long press: swallow it and close the guard
        // An event of type 0 ends the guard and is let through. Any other type is swallowed while
        // the guard is active.
        if (eventType == 0) { okGuardClear(); return false } // close the guard and let this one through
        return true // otherwise swallow
    }
}
