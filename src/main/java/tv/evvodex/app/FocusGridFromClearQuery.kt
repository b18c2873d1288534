/*
 * Callback that forwards its held wantGrid state to focusGrid when invoked.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class FocusGridFromClearQuery(private val wantGrid: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { focusGrid(wantGrid) }
}
