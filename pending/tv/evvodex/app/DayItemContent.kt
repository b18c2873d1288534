/*
 * Draws each day chip from its list item: labelled by v, selected while the shared day state
 * equals n, and clicking stores n.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

class DayItemContent(private val items: List<Any?>, private val day: MutableIntState) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        with(item) {
        // A list item that is not a D3.f_2 throws ClassCastException here.
        val f = items[index] as D3.f_2<*, *>
        val n = (f.n as Number).toInt()
        val v = f.v as String
        Chip(v, day.intValue == n, onClick = { day.intValue = n })
        }
    }
}
