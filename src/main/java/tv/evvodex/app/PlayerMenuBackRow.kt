/*
 * Builds the back row; for live requests it passes 0 to onLeave and mentions the guide, otherwise
 * it passes null.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

fun PlayerMenuBackRow(back: String, r: PlayReq, onLeave: (Int?) -> Unit): @Composable (Modifier) -> Unit = { m ->
    DBtn(back, if (r.live) "Channel list & TV guide" else "Return to the list", Ic.back, { onLeave(if (r.live) 0 else null) }, m)
}
