/*
 * Emits one unkeyed lazy item per season, each with a null content type. VodDetailSeasonItem
 * renders each one and shares the season state and the focus requester.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** Content of the seasons LazyRow: one chip per season. */
internal class VodDetailSeasonRow(
    private val seasons: List<Int>,
    private val season: MutableState<Int>,
    private val seasonFr: FocusRequester
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Since key is null, each item is identified by its position in seasons.
        scope.items(seasons.size, key = null, contentType = VodDetailSeasonContentType({ null }, seasons), itemContent = { index -> VodDetailSeasonItem(seasons, index, season, seasonFr) })
    }
}
