/*
 * Draws one chip per section, marks the chip whose key equals the selected section, and sets that
 * section when a chip is clicked.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChipsContent(private val secs: List<Pair<String, String>>, private val secState: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // each pair is (key, label)
        secs.forEach { o ->
            Chip(o.second, sel = o.first == getSec(secState), onClick = ChipOnClick(o.first, secState))
        }
    }
}
