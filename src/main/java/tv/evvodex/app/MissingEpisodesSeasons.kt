/*
 * Emits one lazy-list item per season and marks each with a selection or library hint. Tapping a
 * chip stores its season in cur, which the episode and whole-season chips read. Only the current
 * season's chip carries firstFr, so a focus request through it lands there.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

// Row of season chips; the selected season's chip takes the initial focus.
internal class MissingEpisodesSeasons(
    private val seasons: List<Int>,
    private val whole: MutableSet<Int>,
    private val eps: MutableMap<Int, Set<Int>>,
    private val libBy: Map<Int, Set<Int>>,
    private val firstFr: FocusRequester,
    private val cur: MutableState<Int>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) { with(scope) {
        // Keys are season numbers, so seasons must hold no duplicates for the lazy list to accept
        // them.
        items(seasons.size, key = { seasons[it] }) { i ->
            val s = seasons[i]
            val sel = s == cur.value
            // ● = something requested, "" = already in the library, • new = nothing yet
            val mark = if (s in whole || (eps[s]?.isNotEmpty() == true)) " ●"
                else if (libBy[s]?.isNotEmpty() == true) "" else " • new"
            // E.g. season 2 in whole shows "Season 2 ●", while season 3 with owned episodes and
            // nothing selected shows "Season 3".
            Chip("Season $s$mark", sel, {
                // Writing cur recomposes the row, which moves the selected look and the focus
                // requester to this chip.
                cur.value = s
            }, if (sel) Modifier.focusRequester(firstFr) else Modifier)
        }
    } }
}
