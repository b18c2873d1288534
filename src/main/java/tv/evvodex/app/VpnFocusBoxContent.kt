/*
 * Lays out a VPN server tile as a row: a short-label badge, then the title over a status line,
 * then a star when the server's id is in favs. Focus switches the text and badge to dark tones.
 * The status line shows the first that applies, in this order: connected, a measured latency, then
 * the protocol name.
 */
package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

/** The FocusBox content of the VPN server tile. */
@Composable
internal fun BoxScope.VpnFocusBoxContent(
    focused: Boolean, p: VpnProfile, active: Boolean, ms: Int?, favs: Set<String>,
) {
    // This dark tone is used for text only while the tile is focused.
    val acc = Color(0xFF111122)
    Row(
        Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Square badge with the server's short label, "VPN" when it has none.
        Box(
            Modifier.size(26.dp).clip(RoundedCornerShape(7.dp))
                .background(Color(if (focused) 0x1A000000 else 0x1FFFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            Txt(
                vpnPageCc(p).ifBlank { "VPN" }, 10.sp,
                if (focused) acc else C.text, FontWeight.Bold, maxLines = 1, softWrap = false
            )
        }
        Column(Modifier.padding(start = 7.dp)) {
            Txt(
                vpnPageTitle(p), 11.sp,
                if (focused) acc else C.text, FontWeight.SemiBold, maxLines = 1
            )
            // A null or negative ms matches neither range and gets the muted colour; 50 ms is
            // green and 120 ms is the warning colour.
            val stateCol = when {
                active -> if (focused) Color(0xFF0B7A52) else C.ok
                ms in 0..69 -> if (focused) Color(0xFF0B7A52) else C.ok
                ms in 70..149 -> C.warn
                else -> if (focused) Color(0xFF555566) else C.muted
            }
            Txt(
                when {
                    active -> "Connected"
                    // A negative latency is not shown, so ms -1 falls through to the protocol
                    // label.
                    ms != null && ms >= 0 -> "$ms ms"
                    vpnPageIsWg(p) -> "WireGuard"
                    else -> "OpenVPN"
                }, 9.sp, stateCol, FontWeight.Medium, maxLines = 1
            )
        }
        // Star marks a favourite server.
        if (favs.contains(p.id.toString())) Icon2(Ic.star, C.warn, 11.dp)
    }
}
