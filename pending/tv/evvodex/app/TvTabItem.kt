package tv.evvodex.app

import androidx.compose.runtime.Composable

internal class TvTabItem(private val res: Find.Res, private val tab: F.h0_2) {
    @Composable
    operator fun invoke(scope: v.b_2) {
        // Tab index 1, labelled with the channel result count.
        Chip("TV  ${res.chans.size}", searchTabOf(tab) == 1, { setSearchTab(tab, 1) })
    }
}
