/*
 * Packs every value needed to submit a missing-episodes request into a no-argument function
 * object, so it can be handed to a button as its click handler. Invoking it forwards all the
 * captured values to send in a fixed order and does nothing else.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Click handler that sends the request with the current selection.
internal class MissingEpisodesSend(
    private val parts: List<String>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val seasons: List<Int>, private val whole: MutableSet<Int>, private val eps: MutableMap<Int, Set<Int>>,
    private val title: String, private val show: Show,
    private val close: () -> Unit, private val libBy: Map<Int, Set<Int>>,
    private val tm: MutableState<TmdbSeason?>, private val tmdb: MutableState<TmdbShow?>, private val plName: String,
) : () -> Unit {
    /**
     * The sets, maps and states are passed as the same objects, so send sees the selection as it
     * stands at click time, not at construction.
     */
    override fun invoke() { send(parts, scope, sending, msg, seasons, whole, eps, title, show, close, libBy, tm, tmdb, plName) }
}
