/*
 * Composes one row of the category column from its key. The key is either one of the fixed entries
 * "clearq", "all", "fav" and "hist", or a category id looked up in vis. Every branch passes its
 * label, count, selection state, focus requester, edge flag, callbacks and optional icon to
 * CatRow. All rows share the same FocusMeAction, built from the row index. Focus requesters live
 * in the shared catFr map, so key handlers that receive that map can move focus between rows.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import java.util.HashMap

// Row content of the category column; callbacks are remembered per row.
internal class TvGuideItemContent(
    private val items: List<String>,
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
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val k = items[index]
        // The first row gets -1 and the last gets 1; other rows get 0. With 5 keys, index 4 gives
        // 1. A single-row list gives -1 because the first test wins.
        val edge = if (index == 0) -1 else if (index == catKeys.lastIndex) 1 else 0
        val acc = FocusMeAction(scope, catLs, index)
        when (k) {
            "clearq" -> {
                // Trims the query and keeps 14 characters, so "  breaking news today " becomes
                // "breaking news " inside curly quotes.
                val label = "Clear search \u201c" + q.value.trim().take(14) + "\u201d"
                // This is remembered with no keys, so it keeps the wantGrid captured when the row
                // first composed.
                val onFocus = remember { FocusGridFromClearQuery(wantGrid) }
                // getOrPut creates the requester on first use and stores it, so later compositions
                // reuse the same instance.
                val fr = catFr.getOrPut(k) { FocusRequester() }
                // The key handler is not remembered and is rebuilt on every composition.
                val onKey = WrapCatFromClearQuery(catKeys, scope, catLs, catFr, cat)
                val close = Ic.close
                // The action is keyed on the q state object, not its current text.
                val onClick = remember(q) { ClearQueryAction(q) }
                CatRow(label, null, false, onFocus, fr, edge, onKey, acc, close, onClick)
            }
            "all" -> {
                // The count is read from Repo at composition time.
                val count = Repo.channels.size
                val sel = cat.value == "all"
                val onFocus = remember { FocusGridFromAll(wantGrid) }
                val fr = catFr.getOrPut(k) { FocusRequester() }
                val onKey = WrapCatFromAll(catKeys, scope, catLs, catFr, cat)
                // The action is keyed only on cat and q, so curT and viewStart are the ones
                // captured when it was first created.
                val onClick = remember(cat, q) { PickAllAction(cat, q, curT, viewStart) }
                CatRow("All channels", count, sel, onFocus, fr, edge, onKey, acc, null, onClick)
            }
            "fav" -> {
                val count = Repo.favs().size
                val sel = cat.value == "fav"
                val onFocus = remember { FocusGridFromFav(wantGrid) }
                val fr = catFr.getOrPut(k) { FocusRequester() }
                val onKey = WrapCatFromFav(catKeys, scope, catLs, catFr, cat)
                val onClick = remember(cat, q) { PickFavAction(cat, q, curT, viewStart) }
                CatRow("\u2605 Favorites", count, sel, onFocus, fr, edge, onKey, acc, null, onClick)
            }
            "hist" -> {
                // Recently Viewed shows no count.
                val sel = cat.value == "hist"
                val onFocus = remember { FocusGridFromHist(wantGrid) }
                val fr = catFr.getOrPut(k) { FocusRequester() }
                val onKey = WrapCatFromHist(catKeys, scope, catLs, catFr, cat)
                val onClick = remember(cat, q) { PickHistAction(cat, q, curT, viewStart) }
                CatRow("Recently Viewed", null, sel, onFocus, fr, edge, onKey, acc, null, onClick)
            }
            else -> {
                // A key with no matching entry in vis produces an empty row.
                val c = vis.firstOrNull { it.id == k }
                if (c != null) {
                    val count = Repo.liveCount[c.id]
                    val sel = cat.value == c.id
                    val onFocus = remember { FocusGridFromCategory(wantGrid) }
                    val fr = catFr.getOrPut(k) { FocusRequester() }
                    val onKey = WrapCatFromCategory(catKeys, scope, catLs, catFr, cat)
                    // A lock icon appears only for a category locked under "live" while parental
                    // control is not unlocked.
                    val icon = if (CatPrefs.isLocked("live", c.id) && !Parental.unlocked()) Ic.lock else null
                    // Keying on c as well gives a new action when a different category lands in
                    // this slot.
                    val onClick = remember(cat, q, c) { PickCategoryAction(c, cat, q, curT, viewStart) }
                    CatRow(c.name, count, sel, onFocus, fr, edge, onKey, acc, icon, onClick)
                }
            }
        }
    }
}
