/*
 * Renders the "Recently added" sidebar row, highlighted while the category is "recent", and
 * selects that category through RecentCategoryAction.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RecentCategoryItem(
	private val cat: MutableState<String>,
	private val q: MutableState<String>,
) {
	@Composable
	operator fun invoke(itemScope: LazyItemScope) {
		val selected = this.cat.value == "recent"
		// Unkeyed remember reuses the first action instance, together with the states it was given
		// at first composition.
		SideRow(label = "Recently added", 
            active = selected, 
            onClick = remember { RecentCategoryAction(cat = this@RecentCategoryItem.cat, q = this@RecentCategoryItem.q) })
	}
}
