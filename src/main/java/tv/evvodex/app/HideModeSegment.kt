/*
 * Two-option control that chooses between asking for a PIN and hiding. The keys "0" and "1" map to
 * false and true.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
fun HideModeSegment(hideM: MutableState<Boolean>) {
    var v by hideM
    Seg(
        listOf("0" to "Ask for PIN", "1" to "Hide"),
        selected = if (v) "1" else "0",
        onSelect = { s ->
            val want = s == "1"
            Parental.confirm(run = { v = want; Parental.hideMode = v })
        },
    )
}
