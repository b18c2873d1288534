package tv.evvodex.app

import android.app.ActivityManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.Collections
import kotlin.math.abs

/**
 * Multi-view (Screens): several slots play at once, laid out by [Lay].
 *
 *   per-account limit = provider max_connections when known, else devMax
 *   total concurrent  = min(devMax, Σ accountMax), at least 1
 *
 * Audio = only the selected slot (others muted).
 */
object Multi {
    var on by mutableStateOf(false)
    var lay by mutableStateOf(Lay.DUAL)
    val slots = mutableStateListOf<Slot>()
    var sel by mutableStateOf(0)
    var pickFor by mutableStateOf(-1)            // slot waiting for a channel pick, -1 = none
    // capability cache (account key → resolved max), filled async
    val caps = mutableStateMapOf<String, Int>()
    // channel list per account key, used by zap
    val lists = mutableStateMapOf<String, List<Chan>>()
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    val devMax: Int get() {
        // 4 screens on devices with a large enough heap, 2 on low-RAM or smaller ones.
        val am = AmpApp.ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val premium = !am.isLowRamDevice && am.memoryClass >= if (Env.tv) 256 else 192
        return if (premium) 4 else 2
    }
    /** Effective concurrent streams for an account: the fetched provider max, or
     *  [devMax] when it is unknown or not positive. */
    fun capEff(x: Xtream): Int {
        val a = caps[x.key] ?: 0; return (if (a <= 0) devMax else a)
    }
    /** Live connection count for an account = number of playing slots on THAT account. */
    fun used(x: Xtream): Int = slots.count { it.chan != null && it.xt?.key == x.key }
    fun free(x: Xtream, slotI: Int): Int {
        var f = capEff(x) - used(x)
        // A slot already playing on this account gives its own connection back when it is
        // reassigned. Example: cap 2, used 2, this slot on the same account gives free = 1.
        val s = slots.getOrNull(slotI); if (s?.xt?.key == x.key && s?.chan != null) f += 1
        return f
    }
    /** total concurrent streams (blend across accounts, bounded by devMax & Σ caps), at least 1 */
    fun total(): Int {
        // With no live sources the sum is 0, which is raised to 1.
        return minOf(devMax, Repo.liveSources().sumOf { capEff(it.second) }).coerceAtLeast(1)
    }

    /** Whether layout [l] fits the available streams, plus a note to show for it. */
    fun layNote(l: Lay): Pair<Boolean, String> {
        val src = Repo.liveSources()
        val t = total()
        if (l.n > t) {
            // This blames the device only when the accounts together could supply enough streams.
            // Otherwise it blames the line's total.
            val why = if (devMax < l.n && src.sumOf { capEff(it.second) } >= l.n) "this device handles " + devMax + " screens"
                      else "your line allows " + t + " stream" + (if (t == 1) "" else "s")
            return Pair(false, "needs " + l.n + " streams \u00b7 " + why)
        }
        val first = src.firstOrNull()?.second
        // The first account cannot carry the layout alone, so the rest come from the second
        // account.
        if (first != null && l.n > capEff(first) && src.size > 1) return Pair(true, "extra screens use " + src[1].first)
        return Pair(true, l.sub)
    }

    /** enter multi with a layout + starting channel */
    fun enter(l: Lay, c: Chan, x: Xtream) {
        // The single player is suspended before the slots start, so the two do not compete for
        // streams.
        Player.suspendForMulti()
        releaseAll(); this.lay = l
        sel = 0
        repeat(l.n) { slots.add(Slot()) }
        slots[0].start(c, x, l.n >= 3)
        on = true
        pickFor = if (l.n > 1) 1 else -1   // fill other slots, then watch main fullscreen
        applyAudio()
        applyCaps()
        loadLists()
        // fetch provider max_connections for accounts we don't know — off the critical path
        scope.launch { loadCaps() }
    }

    /** pre-load each account's channel list for the zap ▲▼, one account after another. */
    fun loadLists() {
        // runCatching is applied per account, so one failed fetch leaves only that entry null, to
        // be retried on the next call.
        scope.launch { Repo.liveSources().forEach { if (lists[it.second.key] == null) runCatching { lists[it.second.key] = Repo.liveOf(it.second) } } }
    }

    /** Fill [caps] for every live account that has no entry yet. */
    suspend fun loadCaps() {
        // A non-positive result is still stored, so it is not refetched, and capEff treats it as
        // devMax.
        Repo.liveSources().forEach { a -> if (caps[a.second.key] == null) caps[a.second.key] = a.second.maxConns() }
    }

    /** ▲/▼ in a multi screen = zap that slot to the next/prev channel in ITS account's list. */
    fun zap(delta: Int) {
        val s = slots.getOrNull(sel) ?: return
        val x = s.xt ?: return; val cur = s.chan ?: return
        val ls = lists[x.key]; if (ls.isNullOrEmpty()) return
        val onActive = x.key == Repo.xtLive?.key
        // If the current channel is not in the list, stepping starts from the first entry.
        var idx = ls.indexOfFirst { it.id == cur.id }; if (idx < 0) idx = 0
        // Each channel is tried at most once. Parental locks are checked only for the active
        // account, so slots on other accounts zap without checking.
        for (k in 0 until ls.size) {
            // Adding ls.size keeps a step back from index 0 non-negative. Example: size 10, idx 0,
            // delta -1 gives 9. This only holds while delta >= -ls.size.
            idx = (ls.size + (idx + delta)) % ls.size
            if (!onActive || !Parental.chanLocked(ls[idx])) break
        }
        // When every channel is locked, the loop ends on a locked one, and the slot keeps its
        // current channel.
        if (onActive && Parental.chanLocked(ls[idx])) return
        s.start(ls[idx], x, lay.n >= 3); applyAudio(); applyCaps()
    }

    /** PiP/Master: which slot is the "big" one — first, or another slot. */
    fun makeMain(i: Int) { if (i >= 1 && i < slots.size) { Collections.swap(slots, 0, i); sel = 0; applyAudio(); applyCaps() } }

    /** Start a channel in slot [i]. */
    fun assign(i: Int, c: Chan, x: Xtream) {
        slots.getOrNull(i)?.start(c, x, lay.n >= 3)
        applyAudio(); applyCaps()
    }

    /** D-pad edge-to-edge move: among all slots except the current one, find the
     *  nearest slot whose CENTER is in the requested direction (up/down/left/right).
     *  When nothing lies past the edge, pressing an arrow does nothing ("stop at the end"). */
    fun move(dx: Int, dy: Int) {
        val rects = layRects(lay)
        val cur = rects.getOrNull(sel) ?: return
        val cx = cur[0] + cur[2] / 2f; val cy = cur[1] + cur[3] / 2f
        var bestI = -1; var bestD = 1e9f
        rects.forEachIndexed { i, r ->
            if (i == sel || i >= slots.size) return@forEachIndexed
            val ox = r[0] + r[2] / 2f - cx; val oy = r[1] + r[3] / 2f - cy
            // The 0.01 margin excludes tiles centred in the same column or row.
            val dir = if (dx != 0) ox * dx > 0.01f else oy * dy > 0.01f
            if (!dir) return@forEachIndexed
            val primary = if (dx != 0) abs(ox) else abs(oy)
            val secondary = if (dx != 0) abs(oy) else abs(ox)
            // Off-axis distance counts double, so an aligned tile beats a nearer diagonal one.
            // Example: (0.5, 0) scores 0.5, while (0.3, 0.2) scores 0.7.
            val d = primary + secondary * 2f              // prefer the nearest in that direction
            if (d < bestD) { bestD = d; bestI = i }
        }
        if (bestI >= 0) { sel = bestI; applyAudio() }
    }

    /**
     * runCatching is applied per slot, so one failing player does not stop the rest.
     */
    fun pauseAll() { slots.forEach { runCatching { it.player?.playWhenReady = false } } }
    fun resumeAll() { slots.forEach { runCatching { it.player?.playWhenReady = true } } }
    fun restartAll() { slots.forEach { runCatching { it.restart() } } }
    /** Leave multi; returns the selected (or first playing) slot's channel and account. */
    fun exit(): Pair<Chan, Xtream>? {
        val s = slots.getOrNull(sel)?.takeIf { it.chan != null } ?: slots.firstOrNull { it.chan != null }
        val r = if (s?.chan != null && s.xt != null) Pair(s.chan!!, s.xt!!) else null
        releaseAll(); on = false; pickFor = -1
        return r
    }

    /** Empty slot [i]; if it was selected, select the first still-playing slot. */
    fun remove(i: Int): Boolean {     // true = at most one tile left == leave multi
        slots.getOrNull(i)?.clear()
        val left = slots.count { it.chan != null }
        // It returns before sel changes. The caller is expected to leave multi.
        if (left <= 1) return true
        if (sel == i) sel = slots.indexOfFirst { it.chan != null }.let { if (it < 0) 0 else it }
        applyAudio(); return false
    }

    fun releaseAll() { slots.forEach { it.release() }; slots.clear() }

    /** switch layout, keeping current channels; extra slots are added empty, surplus
     *  slots are released (the selected one is kept by swapping it into range). */
    fun setLayout(l: Lay) {
        val n = l.n
        val grew = n > slots.size
        while (slots.size < n) slots.add(Slot())
        while (slots.size > n) {
            // The selected slot is swapped into the last kept position before removal, so it
            // survives the shrink and stays selected.
            if (sel >= n) Collections.swap(slots, sel, n - 1).let { sel = n - 1 }
            slots.removeAt(slots.lastIndex).release()
        }
        lay = l; applyAudio(); applyCaps()
        // grew guarantees an empty slot exists, so this is never -1.
        if (grew) pickFor = slots.indexOfFirst { it.chan == null }   // open the first empty tile
    }

    fun applyAudio() {
        slots.forEachIndexed { i, s -> runCatching { s.player?.volume = if (i == sel) 1f else 0f } }
    }
    /** Main tiles get 1280x720, all others 640x360. */
    fun applyCaps() {
        slots.forEachIndexed { i, s ->
            val p = s.player ?: return@forEachIndexed
            val main = (lay == Lay.MASTER && i == 0) ||      // MASTER: only the big tile
                      (lay == Lay.DUAL) ||                 // DUAL: all sides equal — full res
                      (lay == Lay.PIP && i == 0)           // PiP: only the big tile
            if (main) Player.capVideo(p, 1280, 720)
            else { Player.capVideo(p, 640, 360) }
        }
    }
}
