package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import java.util.HashMap

// Row content of the category column; drives the composer directly (groups, remembered callbacks, skipping).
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
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Reads the change bits for both parameters and skips the whole row when neither changed and
     * the composer allows it.
     */
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // If the caller gave no change bits for itemScope, ask the composer. 4 means changed and 2
        // means unchanged.
        if ((changed and 0xe) == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        // Same check for index, using the next bit field: 32 means changed and 16 means unchanged.
        if ((changed and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Both parameters are unchanged and recomposition can be skipped, so the row's previous
        // output is reused.
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        val k = items[index]
        composer.startReplaceableGroup(2099180172)
        // Example: with five keys, index 0 gives -1, index 4 gives 1 and the others give 0. With a
        // single key, index 0 gives -1 because the first test wins.
        val edge = if (index == 0) -1 else if (index == catKeys.lastIndex) 1 else 0
        val acc = TvGuideFocusMe(scope, catLs, index)
        when (k) {
            "clearq" -> {
                composer.startReplaceableGroup(1868836831)
                val label = "Clear search \u201c" + q.value.trim().take(14) + "\u201d"
                composer.startReplaceableGroup(1868839037)
                // This callback has no remember keys, so it is built once for this slot and kept.
                // It captures only wantGrid, which does not change.
                var onFocus = composer.rememberedValue()
                if (onFocus === Composer.Empty) {
                    onFocus = TvGuideClearQFocus(wantGrid)
                    composer.updateRememberedValue(onFocus)
                }
                composer.endReplaceableGroup()
                // There is one FocusRequester per key, reused across recompositions, so key
                // handlers can move focus to a row by its key.
                val fr = catFr.getOrPut(k) { FocusRequester() }
                val onKey = TvGuideCatClick(catKeys, scope, catLs, catFr, cat)
                val close = Ic.close
                composer.startReplaceableGroup(1868842008)
                // The click handler is rebuilt only when the q state object itself changes.
                val qChanged = composer.changed(q)
                var onClick = composer.rememberedValue()
                if (qChanged || onClick === Composer.Empty) {
                    onClick = TvGuideClearQuery(q)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                CatRow(label, null, false, onFocus as () -> Unit, fr, edge, onKey, acc, close, onClick as () -> Unit, composer, 100666800, 0)
            }
            "all" -> {
                composer.startReplaceableGroup(1868843692)
                val count = Repo.channels.size
                val sel = cat.value == "all"
                composer.startReplaceableGroup(1868845373)
                var onFocus = composer.rememberedValue()
                if (onFocus === Composer.Empty) {
                    onFocus = TvGuideAllFocus(wantGrid)
                    composer.updateRememberedValue(onFocus)
                }
                composer.endReplaceableGroup()
                val fr = catFr.getOrPut(k) { FocusRequester() }
                val onKey = TvGuideAllClick(catKeys, scope, catLs, catFr, cat)
                composer.startReplaceableGroup(1868848032)
                // The non-short-circuit `or` makes both changed() calls run every time. Each call
                // uses a composer slot, so skipping one would shift later slots.
                val stateChanged = composer.changed(cat) or composer.changed(q)
                var onClick = composer.rememberedValue()
                if (stateChanged || onClick === Composer.Empty) {
                    onClick = TvGuideAllSelect(cat, q, curT, viewStart)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                CatRow("All channels", count, sel, onFocus as () -> Unit, fr, edge, onKey, acc, null, onClick as () -> Unit, composer, 3078, 256)
            }
            "fav" -> {
                composer.startReplaceableGroup(1868849966)
                val count = Repo.favs().size
                val sel = cat.value == "fav"
                composer.startReplaceableGroup(1868851709)
                var onFocus = composer.rememberedValue()
                if (onFocus === Composer.Empty) {
                    onFocus = TvGuideFavFocus(wantGrid)
                    composer.updateRememberedValue(onFocus)
                }
                composer.endReplaceableGroup()
                val fr = catFr.getOrPut(k) { FocusRequester() }
                val onKey = TvGuideFavClick(catKeys, scope, catLs, catFr, cat)
                composer.startReplaceableGroup(1868854368)
                val stateChanged = composer.changed(cat) or composer.changed(q)
                var onClick = composer.rememberedValue()
                if (stateChanged || onClick === Composer.Empty) {
                    onClick = TvGuideFavSelect(cat, q, curT, viewStart)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                CatRow("★ Favorites", count, sel, onFocus as () -> Unit, fr, edge, onKey, acc, null, onClick as () -> Unit, composer, 3078, 256)
            }
            "hist" -> {
                composer.startReplaceableGroup(1868856323)
                val sel = cat.value == "hist"
                composer.startReplaceableGroup(1868857693)
                var onFocus = composer.rememberedValue()
                if (onFocus === Composer.Empty) {
                    onFocus = TvGuideHistFocus(wantGrid)
                    composer.updateRememberedValue(onFocus)
                }
                composer.endReplaceableGroup()
                val fr = catFr.getOrPut(k) { FocusRequester() }
                val onKey = TvGuideHistClick(catKeys, scope, catLs, catFr, cat)
                composer.startReplaceableGroup(1868860353)
                val stateChanged = composer.changed(cat) or composer.changed(q)
                var onClick = composer.rememberedValue()
                if (stateChanged || onClick === Composer.Empty) {
                    onClick = TvGuideHistSelect(cat, q, curT, viewStart)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                CatRow("Recently Viewed", null, sel, onFocus as () -> Unit, fr, edge, onKey, acc, null, onClick as () -> Unit, composer, 3126, 256)
            }
            else -> {
                composer.startReplaceableGroup(1868863393)
                // A key with no matching entry in vis produces an empty row, but the group is
                // still opened and closed.
                val c = vis.firstOrNull { it.id == k }
                if (c != null) {
                    // This is null when liveCount has no entry for the id, and the row then shows
                    // no count.
                    val count = Repo.liveCount[c.id]
                    val sel = cat.value == c.id
                    composer.startReplaceableGroup(1785445212)
                    var onFocus = composer.rememberedValue()
                    if (onFocus === Composer.Empty) {
                        onFocus = TvGuideLiveFocus(wantGrid)
                        composer.updateRememberedValue(onFocus)
                    }
                    composer.endReplaceableGroup()
                    val fr = catFr.getOrPut(k) { FocusRequester() }
                    val onKey = TvGuideLiveClick(catKeys, scope, catLs, catFr, cat)
                    // The lock icon appears only while the category is locked and parental
                    // controls are still locked.
                    val icon = if (CatPrefs.isLocked("live", c.id) && !Parental.unlocked()) Ic.lock else null
                    composer.startReplaceableGroup(1785450430)
                    // Also keyed on c, so a replaced Cat with the same id gets a handler built
                    // from the new object.
                    val stateChanged = composer.changed(cat) or composer.changed(q) or composer.changed(c)
                    var onClick = composer.rememberedValue()
                    if (stateChanged || onClick === Composer.Empty) {
                        onClick = TvGuideLiveSelect(c, cat, q, curT, viewStart)
                        composer.updateRememberedValue(onClick)
                    }
                    composer.endReplaceableGroup()
                    CatRow(c.name, count, sel, onFocus as () -> Unit, fr, edge, onKey, acc, icon, onClick as () -> Unit, composer, 3072, 0)
                }
            }
        }
        // Closes the per-branch group opened in whichever case ran. Every branch opens exactly
        // one.
        composer.endReplaceableGroup()
        // Closes the group opened before the when.
        composer.endReplaceableGroup()
    }
}
