/*
 * Fills a lazy list with one row per category key and renders every row through a single
 * TvGuideItemContent built once per invocation from the shared guide state. The same key list is
 * passed as both the row source and the list used to work out first and last rows.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import java.util.HashMap

internal class TvGuideCategoryItems(
    private val catKeys: List<String>,
    private val catFr: HashMap<String, FocusRequester>,
    private val q: MutableState<String>,
    private val cat: MutableState<String>,
    private val vis: List<Cat>,
    private val scope: CoroutineScope,
    private val catLs: LazyListState,
    private val wantGrid: MutableState<Boolean>,
    private val curT: MutableState<Long>,
    private val viewStart: MutableState<Long>,
) : Lambda<Unit>(1), (LazyListScope) -> Unit {
    override fun invoke(items: LazyListScope) {
        val list = catKeys
        val catKeyFn = ItemKeyIdentity
        // Each row's stable key combines its index and key string through ItemKeyIdentity.
        val catKey: (Int) -> Any = { catKeyFn(it, list[it]) }
        val content = TvGuideItemContent(list, list, catFr, q, cat, vis, scope, catLs, wantGrid, curT, viewStart)
        // The content-type lambda returns null, so all rows share one content type.
        items.items(list.size, catKey, { null }) { content(this, it) }
    }
}
