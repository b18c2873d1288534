/*
 * Switches the category state to "my" and clears the search text when invoked.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class MyListCategoryAction(
	private val cat: MutableState<String>,
	private val q: MutableState<String>,
) : () -> Unit {
	override fun invoke() {
		cat.value = "my"
		q.value = ""
	}
}
