/*
 * Renders the "My list" sidebar row, highlighted while the category is "my", and selects that
 * category through MyListCategoryAction.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MyListCategoryItem(
	private val cat: MutableState<String>,
	private val q: MutableState<String>,
) {
	@Composable
	operator fun invoke(itemScope: LazyItemScope) {
		val selected = this.cat.value == "my"
		// Unkeyed remember reuses the first action instance, together with the states it was given
		// at first composition.
		SideRow(label = "My list", 
            active = selected, 
            onClick = remember { MyListCategoryAction(cat = this@MyListCategoryItem.cat, q = this@MyListCategoryItem.q) })
	}
}
