/*
 * Runs one pane's live stream. start releases any earlier player, builds two URLs for the channel
 * (the preferred format, then the other of m3u8 and ts) and loads the first. Player errors go to
 * fail, which moves to the next URL and, once both have failed, schedules up to three delayed
 * reload rounds before giving up. Listener callbacks and deferred reloads act only while their
 * player is still the current one. chan, player and status are Compose state; release or clear
 * stops playback and cancels any pending retry.
 */
package tv.evvodex.app

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player as Media3Player
import androidx.media3.exoplayer.ExoPlayer

/** One multiview pane: an independent ExoPlayer with a rotating fallback stream stack. */
class Slot {
    var chan by mutableStateOf<Chan?>(null)
    var xt: Xtream? = null
    var player by mutableStateOf<ExoPlayer?>(null)
    var status by mutableStateOf("")

    private var urls: List<String> = emptyList()
    private var idx = 0
    private var tries = 0
    private val handler = Handler(Looper.getMainLooper())
    private var retry: Runnable? = null

    fun start(c: Chan, x: Xtream, fast: Boolean) {
        release()
        chan = c
        xt = x
        idx = 0
        tries = 0
        status = "Loading…"
        // fast always puts m3u8 first; otherwise the stored format leads, so "ts" gives [ts,
        // m3u8], and any value other than "m3u8" puts m3u8 second.
        val pref = if (fast) "m3u8" else Store.liveFormat
        val other = if (pref == "m3u8") "ts" else "m3u8"
        urls = listOf(x.liveUrl(c.id, pref), x.liveUrl(c.id, other))
        val p = Player.build(true)
        player = p
        val l = object : Media3Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Drops callbacks from a player that a later start or release has replaced.
                if (player !== p) return
                if (state == Media3Player.STATE_READY) status = ""
                else if (state == Media3Player.STATE_BUFFERING && status.isEmpty()) status = "Loading…"
            }
            override fun onPlayerError(error: PlaybackException) {
                if (player === p) fail(p)
            }
        }
        p.addListener(l)
        Diag.add("multiview screen: ${c.name.take(30)}")
        load(p)
    }

    private fun load(p: ExoPlayer) {
        runCatching {
            val url = urls[idx.coerceAtMost(urls.lastIndex)]
            p.setMediaItem(MediaItem.fromUri(url))
            p.prepare()
            p.playWhenReady = true
        }.onFailure { status = "This channel isn't available" }
    }

    private fun fail(p: ExoPlayer) {
        // With two URLs, the first error moves idx from 0 to 1, and a second error begins the
        // retry rounds.
        if (idx + 1 < urls.size) {
            idx++
            load(p)
            return
        }
        if (tries < 3) {
            tries++
            idx = 0
            status = "Reconnecting $tries/3"
            runCatching { p.stop() }
            retry = SlotTask(this, p, 0)
            // The delay grows each round: tries 1, 2 and 3 wait 2000, 2500 and 3000 ms.
            handler.postDelayed(retry!!, 1_500L + tries * 500L)
        } else {
            status = "This channel isn't available"
        }
    }

    fun restart() {
        val p = player ?: return
        // The pending retry is cancelled and the counters are reset, so only this reload runs and
        // it gets a new three-round budget.
        retry?.let { handler.removeCallbacks(it) }
        idx = 0
        tries = 0
        status = "Reconnecting…"
        runCatching { p.stop() }
        retry = SlotTask(this, p, 1)
        handler.postDelayed(retry!!, 900L)
    }

    fun clear() {
        release()
        chan = null
        xt = null
        status = ""
    }

    fun release() {
        retry?.let { handler.removeCallbacks(it) }
        retry = null
        val p = player ?: return
        // player is nulled before the release, so identity checks in the listener and in the
        // deferred reloads treat this player as stale.
        player = null
        runCatching { p.release() }
    }

    companion object {
        /** The deferred reload of a failed round ([SlotTask] kind 0) and of a restart (kind 1), for the player they were posted for. */
        @JvmStatic fun failDeferred(s: Slot, p: ExoPlayer) { if (s.player === p) s.load(p) }
        @JvmStatic fun restartDeferred(s: Slot, p: ExoPlayer) { if (s.player === p) s.load(p) }
    }
}
