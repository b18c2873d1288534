/*
 * Raises the limit by 60 on each click, with no cap applied here.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class MoreClick(private val limitState: MutableState<Int>) : Function0<Unit> {
    override fun invoke() { setLimit(limitState, getLimit(limitState) + 60) }
}
