package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// One chip per episode of the current season, marking selected and owned episodes.
internal class MissingEpisodesEpisodes(
    private val n: Int,
    private val whole: MutableSet<Int>,
    private val eps: MutableMap<Int, Set<Int>>,
    private val have: Set<Int>,
    private val cur: MutableState<Int>,
) {
    @Composable operator fun invoke() {
        (1..n).forEach { e ->
            val isSel = cur.value in whole || e in (eps[cur.value] ?: emptySet())
            val isOwn = e in have
            // With n of zero, no chips are drawn.
            EpChip(e, isSel, isOwn, { toggleEp(whole, eps, cur.value, e) })
        }
    }
}
