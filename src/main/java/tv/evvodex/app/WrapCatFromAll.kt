package tv.evvodex.app

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.util.HashMap

/**
 * Passes the received down flag unchanged to wrapCat, with the captured keys, list state, focus map
 * and category.
 */
internal class WrapCatFromAll(private val catKeys: List<String>, private val scope: CoroutineScope, private val catLs: LazyListState, private val catFr: HashMap<String, FocusRequester>, private val cat: MutableState<String>) : (Boolean) -> Unit {
    override fun invoke(down: Boolean) { wrapCat(catKeys, scope, catLs, catFr, cat, down) }
}
