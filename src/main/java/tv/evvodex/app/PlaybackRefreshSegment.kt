/*
 * Segment choice of refresh hours, kept as an Int in state and Store.refreshH.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal inline fun PlaybackRefreshSegment(refresh: MutableState<Int>) {
    val opts = listOf(
        Pair("2", "2 h"), Pair("4", "4 h"),
        Pair("8", "8 h"), Pair("12", "12 h"),
    )
    // The option keys are numeric strings, so picking "8" parses to 8 before it is stored.
    Seg(opts, refresh.value.toString()) { refresh.value = it.toInt(); Store.refreshH = refresh.value }
}
