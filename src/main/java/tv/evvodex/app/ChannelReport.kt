package tv.evvodex.app

import android.net.ConnectivityManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// ============================================================================
// Channel Report — a snapshot of the channel being played plus the current
// playback diagnostics, opened for review.

object ChannelReport {
    var open by mutableStateOf(false)

    // what was playing when the report was opened
    class Snap(
        val playlist: String,
        val category: String,
        val catId: String,
        val chanId: Int,
        val chanNum: Int,
        val chanName: String,
        val epgId: String,
        val diag: String,            // diagnostics text
        val preset: String,          // the reason passed to show()
    )
    var snap by mutableStateOf<Snap?>(null)

    // owner mode asks the profile; otherwise the panel's feature toggle decides
    fun available(): Boolean = if (Store.own) {
        Profiles.canReport
    } else {
        Repo.feature("channel_report")
    }

    fun close() { open = false }

    // Snapshot the given (or currently live) channel and open the report.
    // `why` is kept as the report's preset.
    fun show(r: PlayReq, chan: Chan?, why: String = "") {
        val c = chan ?: Repo.channels.firstOrNull { it.id == Nav.liveId }
        // Live categories only apply when the request comes from the live source.
        val cats = if (r.xt == null || r.xt.key == Repo.xtLive?.key) Repo.liveCats else emptyList()
        // Stays empty when there is no channel or its category id is not among the live
        // categories.
        val catName = c?.let { ch -> cats.firstOrNull { it.id == ch.cat }?.name } ?: ""
        // The system whose live service matches the request's Xtream, else the
        // current one.
        val srvName = r.xt?.let { x ->
            Repo.session?.systems?.firstOrNull { s ->
                Repo.session?.svc(s.live)?.let { Xtream(it).key == x.key } == true
            }
        }?.name ?: Repo.sys?.name ?: Req.INSTANCE.current()
        snap = Snap(
            playlist = srvName,
            category = catName,
            catId = c?.cat ?: "",
            chanId = c?.id ?: 0,
            chanNum = c?.num ?: 0,
            chanName = c?.name ?: r.title,
            epgId = c?.epgId ?: "",
            diag = diagnostics(r),
            preset = why,
        )
        open = true
    }

    private fun diagnostics(r: PlayReq): String = buildString {
        // current stream
        val u = Player.info.ifBlank { "unknown" }
        // A non-zero shift means the stream is catch-up.
        append("stream: $u${if (r.shift != 0L) " (catch-up)" else ""}\n")
        // Order matters: an error outranks a retry message, and buffering outranks playing.
        val state = when {
            Player.error.isNotEmpty() -> "ERROR - ${Player.error}"
            Player.retryMsg.isNotEmpty() -> Player.retryMsg
            Player.buffering -> "buffering"
            Player.playing -> "playing"
            else -> "not playing"
        }
        // Counters appear only when positive, e.g. "state: playing · error windows 2 · 12s behind
        // live".
        append("state: $state" +
            (if (Player.rounds > 0) " \u00b7 error windows ${Player.rounds}" else "") +
            (if (Player.behind > 0) " \u00b7 ${Player.behind}s behind live" else "") + "\n")
        // The VPN name is added only when the VPN is up and the name is non-blank.
        append("network: ${net()} \u00b7 VPN ${if (Vpn.up) "on" + if (Vpn.activeName.isNotBlank()) " (${Vpn.activeName})" else "" else "off"}\n")
        append("app 1.5.8 \u00b7 ${Env.nickname} \u00b7 Android ${Build.VERSION.RELEASE}\n")
        // recent playback warnings from the diag buffer (last 40 lines, matching
        // only the failure family), with URLs masked
        Diag.recent(40)
            .filter { l ->
                listOf("dropped", "underrun", "stream hung", "decoder", "retry",
                       "reconnect", "error", "player state").any { l.contains(it, true) }
            }
            .takeLast(5)
            .forEach { l -> append(l.replace(Regex("https?://\\S+"), "[url]")).append('\n') }
    }.trim()

    /**
     * Any failure in the lookup yields "unknown". Null capabilities means no active network, and
     * ethernet is checked before wifi when both are present.
     */
    private fun net(): String = runCatching {
        val cm = AmpApp.ctx
            .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        when {
            caps == null -> "offline"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile data"
            else -> "other"
        }
    }.getOrDefault("unknown")
}
