/*
 * Chip click handler that makes this key the selected section.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class ChipOnClick(private val key: String, private val secState: MutableState<String>) : Function0<Unit> {
    override fun invoke() { setSec(secState, key) }
}
