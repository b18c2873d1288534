/*
 * Draws one season chip. A click writes that season number into the shared season state. Only the
 * chip that matches the current season is selected and carries seasonFr.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/** Season-chip item of the seasons row in [DetailScreen]. */
@androidx.compose.runtime.Composable
internal fun LazyItemScope.VodDetailSeasonItem(
    items: List<Int>,
    index: Int,
    season: MutableState<Int>,
    seasonFr: FocusRequester
) {
    val se = items[index]
    val onClick = androidx.compose.runtime.remember(season, se) { { season.value = se } }
    val fr = if (se == season.value) Modifier.focusRequester(seasonFr) else Modifier
    // For example, with seasons [1, 2, 3] and season.value 2, only the second chip is selected and
    // can take focus through seasonFr.
    Chip("Season $se", se == season.value, onClick, fr)
}
