/*
 * Renders the Movies tab chip with the movie count, selected when tab is 2, and sets tab to 2 when
 * clicked; for example, 4 movies show "Movies  4".
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

internal class MoviesTabItem(private val res: Find.Res, private val tab: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Chip("Movies  ${res.movies.size}", tab.value == 2, { tab.value = 2 })
    }
}
