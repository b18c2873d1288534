package tv.evvodex.app

import androidx.compose.runtime.MutableState

/** Search box edited → store the query and set the all flag. */
internal class ChannelQueryChange(val q: MutableState<String>, val all: MutableState<Boolean>) : (String) -> Unit {
    /**
     * Every edit sets all to true, even an edit back to empty.
     */
    override fun invoke(it: String) { q.value = it; all.value = true }
}
