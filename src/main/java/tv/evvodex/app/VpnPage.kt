/*
 * Builds the VPN settings page and the short labels its server tiles use. On entry VpnPage has Vpn
 * refresh its state, load the profiles and measure pings, in that order. While the tunnel is up it
 * also runs the traffic meter. The cards read Vpn's fields directly, and the server list puts
 * favourites first and then sorts by ping.
 */
package tv.evvodex.app

import android.app.Activity
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** The server's short label on its tile: the country code. */
fun vpnPageCc(p: VpnProfile): String = p.country.trim().take(2).uppercase()

fun vpnPageTitle(p: VpnProfile): String = p.name

/**
 * The comparison is exact and case-sensitive.
 */
fun vpnPageIsWg(p: VpnProfile): Boolean = p.protocol == "wireguard"

/** Settings page "Vpn": state and traffic, the fastest server, disconnect, and the servers with their ping (long press stars one). */
@Composable
fun VpnPage() {
    val ctx = LocalContext.current
    // When the context is not an Activity, act is null and the connect and disconnect buttons do
    // nothing.
    val act = ctx as? Activity
    LaunchedEffect(Unit) {
        Vpn.refresh(ctx)
        Vpn.loadProfiles()
        Vpn.measure()
    }
    // The meter runs while the tunnel is up and this page shows.
    LaunchedEffect(Vpn.up) { if (Vpn.up) Vpn.meter() }
    // Favourites are read again only when favVer changes.
    val favs = remember(Vpn.favVer) { Vpn.favs() }
    SCard("VPN") {
        Opt(
            if (Vpn.up) "Connected" + (if (Vpn.activeName.isNotBlank()) " to " + Vpn.activeName else "") else "Not connected",
            if (Vpn.myIp.isNotBlank()) "Your IP: " + Vpn.myIp else null,
            !Vpn.up && Vpn.status.isBlank(),
        ) {
            // When the tunnel is down and canPick is false, no button is shown.
            if (Vpn.up) Btn("Disconnect", { act?.let { Vpn.disconnect(it) } }, primary = false)
            else if (Vpn.canPick()) Btn("Fastest server", { act?.let { Vpn.connectFastest(it) } }, enabled = !Vpn.busy)
        }
        if (Vpn.up) Txt(
            String.format(Locale.US, "\u2193 %.1f Mbps  \u00b7  \u2191 %.1f Mbps", Vpn.rxMbps, Vpn.txMbps),
            12.sp, C.muted,
        )
        if (Vpn.status.isNotBlank()) Txt(Vpn.status, 12.sp, if (Vpn.up) C.ok else C.warn)
    }
    SCard("Servers") {
        if (!Vpn.loaded) Txt("Loading servers\u2026", 12.sp, C.muted)
        else if (Vpn.profiles.isEmpty()) Txt("No servers available right now.", 12.sp, C.muted)
        // Favourites first, then by ping.
        val list = Vpn.profiles.sortedWith(compareBy({ !favs.contains(it.id.toString()) }, { Vpn.ping[it.id]?.takeIf { ms -> ms >= 0 } ?: Int.MAX_VALUE }))
        FlowRowCompat {
            for (p in list) {
                // The active tile is matched by name, not by id.
                val active = Vpn.up && Vpn.activeName == p.name
                FocusBox(
                    Modifier.width(170.dp),
                    RoundedCornerShape(10.dp),
                    if (Vpn.canPick()) VpnConnectAction(act, p) else VpnFavouriteToggleAction(p, favs),
                    VpnFavouriteToggleAction(p, favs),
                    active,
                ) { f -> VpnFocusBoxContent(f, p, active, Vpn.ping[p.id], favs) }
            }
        }
        Spacer(Modifier.height(8.dp))
        Txt("Hold OK on a server to add it to your favourites.", 11.sp, C.muted)
    }
}
