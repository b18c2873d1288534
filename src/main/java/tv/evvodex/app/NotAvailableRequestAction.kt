/*
 * Click handler that launches requestNotAvailable in the given coroutine scope, passing the kind,
 * the title, the playlist name and the sent, state and message holders along.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NotAvailableRequestAction(
	private val scope: CoroutineScope,
	private val kind: String,
	private val t: Trend,
	private val plName: String,
	private val sent: MutableState<Boolean>,
	private val state: MutableState<String>,
	private val msg: MutableState<String>,
) : () -> Unit {
	override fun invoke() {
		scope.launch { requestNotAvailable(kind, t, plName, sent, state, msg) }
	}
}
