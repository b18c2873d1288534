/*
 * Renders the TV tab chip with the channel count, selected when tab is 1, and sets tab to 1 when
 * clicked.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

internal class TvTabItem(private val res: Find.Res, private val tab: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Chip("TV  ${res.chans.size}", tab.value == 1, { tab.value = 1 })
    }
}
