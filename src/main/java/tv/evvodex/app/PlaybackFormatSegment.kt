/*
 * Offers m3u8 and ts as segment choices; picking one writes that key to the passed state and
 * Store.liveFormat.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal inline fun PlaybackFormatSegment(fmtState: MutableState<String>) {
    val opts = listOf(
        Pair("m3u8", "HLS (m3u8)"),
        Pair("ts", "MPEG-TS"),
    )
    Seg(opts, fmtState.value) { fmtState.value = it; Store.liveFormat = it }
}
