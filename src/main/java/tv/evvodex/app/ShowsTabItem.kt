/*
 * Renders the Shows tab chip with the show count, selected when tab is 3, and sets tab to 3 when
 * clicked.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

internal class ShowsTabItem(private val res: Find.Res, private val tab: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Chip("Shows  ${res.shows.size}", tab.value == 3, { tab.value = 3 })
    }
}
