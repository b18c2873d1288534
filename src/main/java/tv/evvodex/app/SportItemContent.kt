/*
 * Draws the sport chip at a lazy-list index; the chip is selected while the shared sport state
 * equals its name, and clicking stores that name.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SportItemContent(private val items: List<String>, private val sport: MutableState<String>) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        with(item) {
        val s = items[index]
        Chip(s, sport.value == s, onClick = { sport.value = s })
        }
    }
}
