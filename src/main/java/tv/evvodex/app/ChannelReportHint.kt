/*
 * Shows a fixed, muted hint that asks for a short channel report.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun ChannelReportHint() {
    Txt("Describe it in a few words…", size = 14.sp, color = C.muted)
}
