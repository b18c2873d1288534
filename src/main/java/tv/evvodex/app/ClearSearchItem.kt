/*
 * Renders a sidebar row that names the current query and clears it through ClearSearchAction when
 * clicked.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ClearSearchItem(
	private val q: MutableState<String>,
) {
	@Composable
	operator fun invoke(itemScope: LazyItemScope) {
		// Trims and then keeps at most 14 characters, so "the lord of the rings" shows as "the
		// lord of th".
		val label = "Clear search “" + q.value.trim().take(14) + "”"
		SideRow(label = label, active = false, onClick = remember { ClearSearchAction(q) })
	}
}
