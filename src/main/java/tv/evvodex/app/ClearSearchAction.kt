/*
 * Empties the shared search query when invoked and leaves the category unchanged.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class ClearSearchAction(
	private val q: MutableState<String>,
) : () -> Unit {
	override fun invoke() {
		q.value = ""
	}
}
