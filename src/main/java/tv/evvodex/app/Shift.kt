/*
 * Time-shift control for live playback: seeks are stacked into a pending seconds-behind-live
 * value, debounced, and then resolved by restarting the player on catch-up URLs. When playback
 * returns to live, the live URLs that were stashed in liveUrls are restored. Player.behind and
 * Player.pausedAt hold the shared position, and a single job means only one pending seek or stream
 * switch exists at a time. Pausing a live stream only records the moment of the pause, and
 * resuming turns the elapsed time into distance behind live.
 */
package tv.evvodex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object Shift {
    /**
     * SupervisorJob keeps the scope usable after a launched child fails, and Main keeps the
     * Compose state and player calls on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    /** Seconds behind live that a pending seek is settling on, or null. */
    var target: Long? by mutableStateOf(null)
    /**
     * streak and lastStep are used only by step to speed up held keys.
     */
    private var streak = 0
    private var lastStep = 0L

    fun chan(): Chan? = Player.current?.let { it.chans.getOrNull(it.index) }
    fun canRewind(): Boolean = (chan()?.arch ?: 0) > 0

    /**
     * Example: with behind 120 and a pause 30 seconds old, the result is 150.
     */
    fun behindNow(): Long =
        Player.behind + if (Player.pausedAt > 0) (Epg.now() - Player.pausedAt).coerceAtLeast(0) else 0L

    /** Move the current selection back (negative) or forward (positive), live-relative. */
    fun seekBy(dir: Long) {
        val p = Player.current ?: return
        if (!p.live) return
        val c = chan() ?: return
        if (c.arch <= 0) {
            Nav.toast = "${c.name} has no catch-up, so it can only be paused"
            return
        }
        // Starting from a pending target lets quick steps stack, so three presses of -60 give 180
        // seconds back rather than 60.
        val base = target ?: behindNow()
        if (dir > 0 && base < 8) { Nav.toast = "You're already live"; return }
        // The archive length is given in days, less a 5 minute margin and never under 10 minutes;
        // arch 1 gives a cap of 86100.
        val cap = ((c.arch * 86_400L) - 300).coerceAtLeast(600)
        // A negative dir moves farther back: base 300 with dir -60 gives 360.
        val next = (base - dir).coerceIn(0, cap)
        if (next == base) {
            if (base >= cap) Nav.toast = "That's as far back as ${c.name} keeps"
            return
        }
        target = next
        job?.cancel()
        job = scope.launch {
            delay(650)   // only the last of several quick steps resolves a stream
            apply(next)
        }
    }

    private fun apply(dist: Long) {
        // Any distance under 8 seconds is treated as live.
        job?.cancel(); job = null
        if (dist < 8) { goLive(); return }
        val p0 = Player.current ?: return
        val c = chan() ?: return
        val xt = p0.xt ?: Repo.xtLive ?: return
        job = scope.launch {
            runCatching {
                val start = Epg.now() - dist
                // The requested length in minutes is the distance plus two hours, capped at 12
                // hours; 3600 seconds back asks for 180.
                val urls = xt.catchupUrls(c.id, start, (dist / 60 + 120).coerceAtMost(720).toInt())
                val np = p0.copy(
                    urls = urls, shift = start,
                    liveUrls = p0.liveUrls.ifEmpty { p0.urls }
                )
                Player.behind = dist
                Nav.play = np
                Player.start(np)
                target = null
            }.onFailure {
                target = null
                Nav.toast = "Couldn't go back in time on this channel"
            }
        }
    }

    fun cancel() { job?.cancel(); job = null; target = null }

    fun goLive() {
        val p = Player.current ?: return
        job?.cancel(); job = null; target = null
        // A stream counts as live only when it is unshifted, within 8 seconds of live and not
        // paused.
        if (p.shift == 0L && behindNow() < 8 && Player.pausedAt == 0L) {
            Nav.toast = "You're already live"
            return
        }
        val live = p.liveUrls.ifEmpty { p.urls }
        val np = p.copy(urls = live, shift = 0, liveUrls = emptyList())
        Player.behind = 0
        Nav.play = np
        Player.start(np)
    }

    /** Sustained holds accelerate: each repeat within the window steps farther. */
    fun step(dir: Int) {
        val now = System.currentTimeMillis()
        // A gap of more than 900 ms starts a new streak.
        streak = if (now - lastStep > 900) 0 else streak
        lastStep = now
        // Presses one to three step 1 minute, presses four to eight step 5 minutes, and later
        // presses step 10 minutes.
        val unit = when { streak < 3 -> 60L; streak < 8 -> 300L; else -> 600L }
        streak++
        seekBy(unit * dir)
    }

    fun togglePause() {
        val pl = Player.get()
        val p = Player.current
        if (p == null || !p.live) {
            // A non-live item just flips play and pause.
            pl.playWhenReady = pl.playWhenReady.not()
            return
        }
        if (Player.pausedAt == 0L) {
            // Pausing live keeps the same stream and remembers when the pause began.
            Player.pausedAt = Epg.now()
            pl.playWhenReady = false
        } else {
            val added = (Epg.now() - Player.pausedAt).coerceAtLeast(0)
            Player.behind += added
            Player.pausedAt = 0
            // A pause longer than 20 seconds on an unshifted stream reloads from the archive at
            // the built-up distance when the channel has catch-up; otherwise playback resumes, and
            // a drift under 5 seconds is reset to live.
            if (p.shift == 0L && added > 20 && canRewind()) apply(Player.behind)
            else {
                if (Player.behind < 5) Player.behind = 0
                pl.playWhenReady = true
            }
        }
    }
}
