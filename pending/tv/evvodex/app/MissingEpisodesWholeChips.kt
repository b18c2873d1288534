/*
 * Draws up to three chips that edit the current season's selection, keeping whole-season and
 * per-episode choices exclusive. Choosing the whole season drops that season's eps entry, and
 * choosing the gaps drops it from whole.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Whole-season, gap selection and clear chips for the current season.
internal class MissingEpisodesWholeChips(
    private val whole: MutableSet<Int>,
    private val eps: MutableMap<Int, Set<Int>>,
    private val have: Set<Int>,
    private val n: Int,
    private val cur: MutableState<Int>,
    private val tm: MutableState<TmdbSeason?>,
) {
    @Composable operator fun invoke() {
        // The label and the selected look both follow whether the current season is in whole.
        Chip(if (cur.value in whole) "✓ Whole season" else "Whole season", cur.value in whole, {
            if (cur.value in whole) whole.remove(cur.value) else { whole.add(cur.value); eps.remove(cur.value) }
        })
        // Shown only when season details are loaded, some episodes are already owned and at least
        // one of 1..n is not; e.g. n=5, have={1,2,4} gives eps[cur]={3,5}.
        if (tm.value != null && have.isNotEmpty() && (1..n).any { it !in have }) Chip("Select the gaps", false, {
            whole.remove(cur.value); eps[cur.value] = (1..n).filter { it !in have }.toSet()
        })
        // Appears only while the current season has something selected.
        if (cur.value in whole || eps[cur.value].isNullOrEmpty().not()) Chip("Clear", false, {
            whole.remove(cur.value); eps.remove(cur.value)
        })
    }
}
