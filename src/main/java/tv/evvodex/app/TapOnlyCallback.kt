/*
 * Ignores the tap position and reads the State on every tap, so the latest callback runs.
 */
package tv.evvodex.app

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class TapOnlyCallback(private val cbDelegate: State<() -> Unit>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        cbDelegate.value()
    }
}
