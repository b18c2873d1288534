/*
 * Adds one item to the outer lazy list. That item holds a horizontal LazyRow of season chips,
 * spaced 8 dp apart with 10 dp of padding below.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

internal fun LazyListScope.VodDetailSeasonTabs(
    seasons: List<Int>,
    season: MutableState<Int>,
    seasonFr: FocusRequester
) {
    // Because the whole season strip sits inside one item, the outer list treats it as a single
    // entry.
    item {
        LazyRow(
            Modifier.padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = VodDetailSeasonRow(seasons, season, seasonFr)
        )
    }
}
