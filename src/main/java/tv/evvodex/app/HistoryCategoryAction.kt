/*
 * Switches the category state to "hist" and clears the search text when invoked.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class HistoryCategoryAction(
	private val cat: MutableState<String>,
	private val q: MutableState<String>,
) : () -> Unit {
	override fun invoke() {
		cat.value = "hist"
		q.value = ""
	}
}
