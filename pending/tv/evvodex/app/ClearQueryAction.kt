package tv.evvodex.app

import androidx.compose.runtime.MutableState

private class ClearQueryAction(private val q: MutableState<String>) : () -> Unit {
    /**
     * Clears the search text by handing an empty string to setQuery instead of writing q.
     */
    override fun invoke() { setQuery(q, "") }
}
