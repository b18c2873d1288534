package tv.evvodex.app

import androidx.compose.runtime.Composable

internal class ShowsTabItem(private val res: Find.Res, private val tab: F.h0_2) {
    @Composable
    operator fun invoke(scope: v.b_2) {
        // Tab index 3, labelled with the show result count.
        Chip("Shows  ${res.shows.size}", searchTabOf(tab) == 3, { setSearchTab(tab, 3) })
    }
}
