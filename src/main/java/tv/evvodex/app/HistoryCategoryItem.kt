/*
 * Renders the "Recently Viewed" sidebar row, highlighted while the category is "hist", and selects
 * that category through HistoryCategoryAction.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class HistoryCategoryItem(
	private val cat: MutableState<String>,
	private val q: MutableState<String>,
) {
	@Composable
	operator fun invoke(itemScope: LazyItemScope) {
		val selected = this.cat.value == "hist"
		// Unkeyed remember reuses the first action instance, together with the states it was given
		// at first composition.
		SideRow(label = "Recently Viewed", 
            active = selected, 
            onClick = remember { HistoryCategoryAction(cat = this@HistoryCategoryItem.cat, q = this@HistoryCategoryItem.q) })
	}
}
