/*
 * Renders the first tab chip, selected when tab is 0, and attaches firstFr so focus can be
 * requested on it; clicking it sets tab to 0.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class AllTabItem(private val res: Find.Res, private val tab: MutableState<Int>, private val firstFr: FocusRequester) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Sums all three result lists: for example, 3 channels, 5 movies and 2 shows give "All
        // 10".
        val total = res.chans.size + res.movies.size + res.shows.size
        Chip("All  $total", tab.value == 0, { tab.value = 0 }, Modifier.focusRequester(firstFr))
    }
}
