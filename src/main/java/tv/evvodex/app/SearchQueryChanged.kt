package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class SearchQueryChanged(
    private val query: MutableState<String>,
    private val lastJump: MutableState<Long>,
) : Function1<String,Unit> {
    override fun invoke(nv: String) {
        // Remember when the text grew by more than two characters at once
        if (nv.length - query.value.length > 2) lastJump.value = System.currentTimeMillis()
        // This update must come after the check, which needs the old length; deletions never count
        // as a jump.
        query.value = nv
    }
}
