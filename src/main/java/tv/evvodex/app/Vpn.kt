package tv.evvodex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import androidx.core.content.FileProvider
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.File
import java.io.StringReader
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// In-app VPN. All profiles come from one admin-managed server list (each
// profile has a `protocol` field):
//
//  * WireGuard — fully in-app: the server's [Interface]/[Peer] config is
//    brought up through the bundled wireguard-android GoBackend. Android's
//    own VPN consent dialog asks the first time.
//
//  * OpenVPN — Android has no bundled OpenVPN engine, so we hand the
//    server's .ovpn (fetched the same way, vpn/profile/<id>) to the OpenVPN
//    app the user already has installed and report what happened.
//
// Ping is a TCP-connect timing to the server endpoint, speed is measured
// from the device's traffic counters, duration ticks from the connect
// timestamp, and the IP is the panel's own vpn/profiles reply.
object Vpn {
    var up by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var status by mutableStateOf("")

    /** Admin-managed servers from vpn/profiles. */
    var profiles by mutableStateOf<List<VpnProfile>>(emptyList())
    /** Bumped whenever the tunnel goes up or down. */
    var epoch by mutableStateOf(0)
    var loaded by mutableStateOf(false)
    /** Name of the profile the current tunnel was brought up for. */
    var activeName by mutableStateOf("")

    /** The device's public egress IP as reported by the panel. */
    var myIp by mutableStateOf("")
    /** Wall-clock ms when the current tunnel came up (duration anchor). */
    var since by mutableStateOf(0L)
    /** Per-profile ping (ms, -1 = unreachable), id → ms. */
    val ping = mutableStateMapOf<Int, Int>()

    // Live traffic meter from the device's traffic counters.
    /** Device-wide Mbps over the last second. */
    var rxMbps by mutableStateOf(0f)
    var txMbps by mutableStateOf(0f)

    /** Wall-clock ms of the last tunnel up/down change. */
    var changedAt = 0L

    /** Favorites version, bumped on every toggle. Read the set via [favs]. */
    var favVer by mutableStateOf(0)

    /** App-scoped scope for connects/refresh that must outlive a screen. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // The tunnel instance.
    private val tunnel = object : Tunnel {
        override fun getName() = "myvpn"
        override fun onStateChange(newState: Tunnel.State) {
            if (newState == Tunnel.State.UP) up = true
            // DOWN/TOGGLE → re-poll so we never assume the state ourselves.
            else refresh(AmpApp.ctx)
        }
    }

    private var backend: GoBackend? = null

    /**
     * Request code that onActivityResult matches to recognise the consent result.
     */
    private const val REQ = 4711

    // VPN consent continuation (survives the system consent activity).
    private var pendingProfile: VpnProfile? = null
    private var pendingCfg: String = ""

    /** Favorite server IDs from prefs. */
    fun favs(): Set<String> = Store.set("vpn_favs")

    /** Toggle a server's favorite star (persisted). */
    fun toggleFav(i: Int) {
        val s = favs().toMutableSet()
        // add returns false when the id is already present, which turns the call into a removal.
        if (!s.add(i.toString())) s -= i.toString()
        Store.putSet("vpn_favs", s)
        // The set lives in prefs and isn't observable, so this counter is what recomposes readers.
        favVer++
    }

    /** Whether the VPN is offered: the "vpn" feature is on and [Store.own]
     *  is off. */
    fun available(): Boolean = Repo.feature("vpn") && !Store.own

    /** Whether the viewer may freely choose/switch exit servers (config
     *  vpn.pick, default on). */
    fun canPick(): Boolean =
        Repo.config?.optJSONObject("vpn")?.optBoolean("pick", true) ?: true

    /** Admin-forced VPN: content taps block until a VPN is up (config
     *  vpn.force, default off). */
    fun forced(): Boolean = Repo.config?.optJSONObject("vpn")?.optBoolean("force", false) ?: false

    /* ── status / profiles ───────────────────────────────────────── */

    /** Refresh up/down from the system's VPN transport, plus the name we
     *  remembered when connect() brought it up. */
    fun refresh(ctx: Context) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val prev = up
        // A VPN-transport network exists exactly while a user-facing VPN is
        // up. We look for it across all networks so a system that doesn't
        // surface a VPN as the *active* network still reads true.
        up = cm.allNetworks.any { n ->
            cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        // Only on an up-to-down transition, so repeated down readings don't bump epoch.
        if (prev && !up) bump()           // came down externally → reconcile the UI
        // since is only set on the first up reading, so repeated refreshes keep the original
        // duration anchor.
        if (!up) { activeName = ""; since = 0 } else if (since == 0L) since = System.currentTimeMillis()
    }

    /** True once any peer of the tunnel has completed a handshake. */
    private fun handshakeSeen(backend: GoBackend): Boolean = try {
        val st = backend.getStatistics(tunnel)
        // A latest handshake of 0 means that peer has never completed one.
        st.peers().any { (st.peer(it)?.latestHandshakeEpochMillis ?: 0L) > 0L }
    } catch (_: Exception) {
        false
    }

    /** Pull the admin's server list and the egress IP from the panel. A
     *  failed request leaves the previous list. */
    suspend fun loadProfiles() {
        // An unavailable VPN clears the list, so no server stays offered.
        if (!available()) { profiles = emptyList(); return }
        // A failed request returns without touching profiles, myIp or loaded.
        val r = try { Net.panel("vpn/profiles") as JSONObject } catch (_: Exception) { return }
        try {
            // The panel already resolved the public egress IP server-side.
            myIp = str(r, "ip")
            profiles = objs(r.optJSONArray("profiles") ?: JSONArray()).map {
                VpnProfile(it.optInt("id"), str(it, "name"), str(it, "protocol"),
                     str(it, "country"), str(it, "host"), it.optInt("port"))
            }
            // Set only after a successful parse; blocked() relies on this to tell "not loaded yet"
            // from "no servers".
            loaded = true
        } catch (_: Exception) {
            // Equally soft-fail on a malformed payload: leave the previous list.
        }
    }

    // ── measurement ────────────────────────────────────────────────

    /** Measure a TCP-connect RTT to each exit host, keeping the best of two
     *  samples. A refused connect still counts (the host answered); any other
     *  failure skips the sample, so a host that never answers stays at -1. */
    suspend fun measure() {
        val hosts = profiles.filter { it.host.isNotBlank() }
        coroutineScope {
            hosts.map { p ->
                async(Dispatchers.IO) {
                    var best = -1
                    repeat(2) {
                        val t0 = System.nanoTime()
                        try {
                            // Port 0 or below falls back to 443. With a 1500 ms timeout and two
                            // samples, a silent host costs about 3 s, but hosts are probed in
                            // parallel.
                            Socket().use { it.connect(InetSocketAddress(p.host,
                                if (p.port > 0) p.port else 443), 1500) }
                        } catch (_: ConnectException) {
                            // Refused: the host is reachable, keep the timing.
                        } catch (_: Exception) {
                            // Only this sample is skipped; repeat still runs the second attempt,
                            // so one timeout doesn't mark the host unreachable.
                            return@repeat
                        }
                        // Clamped to at least 1 ms so a sub-millisecond reply never rounds to 0;
                        // connectFastest treats only values above 0 as reachable, so 0.4 ms is
                        // stored as 1.
                        val ms = maxOf(1, ((System.nanoTime() - t0) / 1_000_000).toInt())
                        if (best < 0 || ms < best) best = ms
                    }
                    // Written on Main because ping is Compose state read by the UI.
                    withContext(Dispatchers.Main) { ping[p.id] = best }
                }
            }.forEach { it.await() }
        }
    }

    /** Live throughput from the device's total traffic counters, sampled
     *  once a second. */
    suspend fun meter() {
        var prevRx = TrafficStats.getTotalRxBytes()
        var prevTx = TrafficStats.getTotalTxBytes()
        while (true) {
            delay(1000)
            val curRx = TrafficStats.getTotalRxBytes()
            val curTx = TrafficStats.getTotalTxBytes()
            // TrafficStats returns -1 when unsupported; only rx is checked. Example: 250,000 bytes
            // received in one second gives 250,000 × 8 / 1,000,000 = 2 Mbps.
            if (prevRx >= 0 && curRx >= 0) {
                rxMbps = (curRx - prevRx) * 8f / 1_000_000f
                txMbps = (curTx - prevTx) * 8f / 1_000_000f
            }
            prevRx = curRx
            prevTx = curTx
        }
    }

    /** The synchronous blocking predicate. TRUE = block the content tap.
     *
     *  Unless [silent], a blocked tap also toasts and opens the VPN page
     *  under More. */
    fun blocked(silent: Boolean = false): Boolean {
        if (!forced() || !available()) return false
        // With a loaded but empty server list there is nothing to connect to, so the tap is let
        // through rather than locked.
        if (loaded && profiles.isEmpty()) return false
        refresh(AmpApp.ctx)
        if (up) return false
        if (!silent) {
            Nav.toast = "Your provider requires the VPN. Connect it under More › VPN."
            Nav.settingsPage = "Vpn"
            Nav.vpnOnly = true
            Nav.tab = 4
            Nav.play = null
        }
        return true
    }

    /* ── connect ─────────────────────────────────────────────────── */

    /** Connect to a profile: fetch its server config, then route by
     *  protocol. */
    fun connect(act: Activity, p: VpnProfile) {
        // Only one connect attempt runs at a time; every path below resets busy.
        if (busy) return
        busy = true; status = "Connecting to ${p.name}…"
        scope.launch {
            try {
                val r = Net.panel("vpn/profile/${p.id}") as JSONObject
                val cfg = str(r, "config")
                // Any protocol other than exactly "wireguard" goes to the OpenVPN hand-off.
                if (p.protocol == "wireguard") connectWg(act, p, cfg)
                else handOffOpenVpn(act, p, cfg)
            } catch (err: ApiErr) { status = err.msg; busy = false }
            catch (e: Exception) { status = friendly(e); busy = false }
        }
    }

    /** "Fastest exit": pick the reachable WireGuard server with the lowest
     *  measured ping and connect to it. */
    fun connectFastest(act: Activity) {
        if (busy) return
        scope.launch {
            val pick = profiles.filter { it.protocol == "wireguard" }
            if (pick.isEmpty()) { status = "No servers available right now."; return@launch }
            // Set only after the empty check, so an empty list never leaves busy stuck on.
            busy = true; status = "Finding the fastest server…"
            try { measure() } catch (_: Exception) {}
            // Cleared before connect(), which returns immediately while busy is true.
            busy = false
            // Only pings above 0 qualify, which drops -1 and unmeasured hosts. If none answered,
            // the first WireGuard profile is tried anyway.
            val best = pick.filter { (ping[it.id] ?: -1) > 0 }.minByOrNull { ping[it.id] ?: Int.MAX_VALUE } ?: pick.first()
            connect(act, best)
        }
    }

    /** Caller of VPN consent + post-consent continuation. WireGuard needs
     *  Android's consent once, then we build the GoBackend config and bring
     *  it up. */
    private fun connectWg(act: Activity, profile: VpnProfile, cfg: String) {
        val prep = VpnService.prepare(act)
        if (prep != null) {
            // Kept until onActivityResult, because the consent screen runs as a separate activity.
            pendingProfile = profile; pendingCfg = cfg
            try { act.startActivityForResult(prep, REQ) } catch (_: ActivityNotFoundException) {
                status = "This device doesn't allow VPN connections."; busy = false
            }
            return
        }
        bringUp(act, profile, cfg)
    }

    private fun bringUp(ctx: Context, profile: VpnProfile, cfg: String) {
        scope.launch {
            try {
                val b = withContext(Dispatchers.IO) { obtainBackend(ctx, cfg) }
                status = "Checking the connection…"
                // Only a WireGuard handshake counts as connected: the system's
                // VPN transport may be up for another app's VPN.
                var has = false
                repeat(12) {
                    // Skips the remaining iterations once a handshake is seen, so the wait is 1 to
                    // 12 s.
                    if (has) return@repeat
                    delay(1000)
                    has = withContext(Dispatchers.IO) { handshakeSeen(b) }
                }
                if (has) {
                    up = true; activeName = profile.name
                    since = System.currentTimeMillis()
                    status = "Connected to ${profile.name}"
                    bump()
                } else {
                    // No handshake within the window, so the tunnel is taken down rather than left
                    // half up. A failure here is swallowed so the status message still shows.
                    withContext(Dispatchers.IO) { b.runCatching { setState(tunnel, Tunnel.State.DOWN, null) } }
                    up = false; activeName = ""
                    status = "Couldn't reach ${profile.name}. Your network may be blocking the VPN – try another server or mobile data, or contact support."
                }
            } catch (e: Exception) { status = friendly(e) }
            busy = false
        }
    }

    /** Build (or reuse) the GoBackend and bring the tunnel UP with the
     *  server's config. */
    private fun obtainBackend(act: Context, cfg: String): GoBackend {
        // One GoBackend is created lazily and reused for every later connect.
        val b = backend ?: GoBackend(act.applicationContext).also { backend = it }
        b.setState(tunnel, Tunnel.State.UP, parseCfg(cfg))
        return b
    }

    /** The server hands a WireGuard-app-compatible [Interface]/[Peer] .conf. */
    private fun parseCfg(raw: String): Config =
        Config.parse(BufferedReader(StringReader(raw)))

    /** OpenVPN: hand the server's .ovpn to the OpenVPN app the user already
     *  has, through a FileProvider content:// grant + ACTION_VIEW. Used for
     *  every non-WireGuard profile; a missing client reads as "install one",
     *  and only the hand-off is reported, never a connect. */
    private fun handOffOpenVpn(act: Activity, profile: VpnProfile, ovpn: String) {
        val dir = File(act.cacheDir, "vpn").apply { mkdirs() }
        // Runs of other characters become one underscore, so "Frankfurt #2" gives
        // "myvpn-Frankfurt_2.ovpn", capped at 24 name characters. The same name overwrites the
        // earlier file.
        val file = File(dir, "myvpn-${profile.name.replace(Regex("[^A-Za-z0-9]+"), "_").take(24)}.ovpn")
        file.writeText(ovpn)
        val uri = FileProvider
            .getUriForFile(act, "${act.packageName}.files", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/x-openvpn-profile")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Well-known OpenVPN clients, first installed wins.
        val clients = listOf("de.blinkt.openvpn", "net.openvpn.openvpn", "net.openvpn.connect.android")
        val installed = clients.firstOrNull {
            runCatching { act.packageManager.getPackageInfo(it, 0) }.isSuccess
        }
        // The attempt ends here either way: with a missing client or after the hand-off.
        busy = false
        if (installed == null) {
            status = "Install “OpenVPN for Android” (or OpenVPN Connect) first, then try again."
            return
        }
        try {
            // Targeting the found package skips the app chooser and keeps the grant to that
            // client.
            act.startActivity(intent.setPackage(installed))
            status = "Profile sent to OpenVPN. Tap Connect there; come back here when it shows connected."
        } catch (e: Exception) {
            status = "OpenVPN couldn't import the profile: ${e.message ?: "error"}"
        }
    }

    /** Bring the tunnel down. */
    fun disconnect(act: Activity) {
        scope.launch {
            try {
                // Without a WireGuard tunnel up in this process (none started, or it went down
                // before an OpenVPN hand-off), any VPN up came from the OpenVPN hand-off.
                val b = backend?.takeIf { it.getState(tunnel) == Tunnel.State.UP } ?: run { status = "Open your OpenVPN app to disconnect."; return@launch }
                withContext(Dispatchers.IO) { b.setState(tunnel, Tunnel.State.DOWN, null) }
                up = false; activeName = ""
                status = "Disconnected"
                refresh(act)
                bump()
            } catch (e: Exception) {
                status = "Couldn't disconnect: ${e.message ?: "error"}"
            }
        }
    }

    /** A user-facing result from an error. The heuristics look at the
     *  message: not granted / timed out / unreachable / generic. */
    private fun friendly(e: Exception): String {
        val s = (e.message ?: "").lowercase()
        return when {
            "permission" in s || "prepare" in s -> "VPN permission was not granted. Allow it when Android asks."
            "timeout" in s || "timed out" in s || "unable to resolve" in s || "network" in s ->
                "Couldn't reach the server. Check your internet connection and try again."
            else -> "The VPN couldn't start. Please try another server, or contact support."
        }
    }

    /** Register once for VPN networks coming and going. */
    private var registered = false
    fun watch(ctx: Context) {
        // Prevents registering a second callback on repeated calls.
        if (registered) return; registered = true
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        try {
            cm.registerNetworkCallback(req, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) { up = true }
                // Another VPN network may still exist, so the state is re-polled rather than set
                // to false.
                override fun onLost(n: Network) { refresh(ctx) }
            })
        } catch (_: Exception) {}
        // Reads the current state immediately instead of waiting for a callback.
        refresh(ctx)
    }

    // Carry the consent result back to us. Once the user allows, bring the
    // pending tunnel up.
    fun onActivityResult(act: Activity, req: Int, code: Int) {
        if (req != REQ) return
        // Cleared before use so a repeated result can't bring the same tunnel up twice.
        val p = pendingProfile; pendingProfile = null
        if (code == Activity.RESULT_OK && p != null) bringUp(act, p, pendingCfg)
        else { status = "VPN permission was not granted."; busy = false }
        pendingCfg = ""
    }

    fun bump() { epoch++; changedAt = System.currentTimeMillis() }
}
