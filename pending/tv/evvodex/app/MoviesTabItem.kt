package tv.evvodex.app

import androidx.compose.runtime.Composable

internal class MoviesTabItem(private val res: Find.Res, private val tab: F.h0_2) {
    @Composable
    operator fun invoke(scope: v.b_2) {
        // Tab index 2; selected when searchTabOf returns 2.
        Chip("Movies  ${res.movies.size}", searchTabOf(tab) == 2, { setSearchTab(tab, 2) })
    }
}
