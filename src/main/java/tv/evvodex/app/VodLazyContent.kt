/*
 * Fills the side list that picks what the browser shows. The list holds, in order, an optional
 * clear-search row, three fixed category rows, an "all" row, a header, and one row per category.
 * The category and query states are shared with the callers. The "all" row and the category rows
 * read the category state to highlight the selected row. The query state decides whether the clear
 * row exists, so typing search text changes the list's length.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

/**
 * Serves as the content lambda of a lazy list. counts maps a category id to its item total, and
 * allCount is shown on the "all" row.
 */
internal class VodLazyContent(
    private val cats: List<Cat>,
    private val qDelegate: MutableState<String>,
    private val catDelegate: MutableState<String>,
    private val movies: Boolean,
    private val allCount: Int,
    private val ck: String,
    private val counts: Map<String, Int>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // A blank or whitespace-only query counts as no search, so no clear row is added.
        if (qDelegate.value.isNotBlank()) scope.item {
            ClearSearchItem(qDelegate).invoke(this)
        }
        scope.item {
            RecentCategoryItem(catDelegate, qDelegate).invoke(this)
        }
        scope.item {
            MyListCategoryItem(catDelegate, qDelegate).invoke(this)
        }
        scope.item {
            HistoryCategoryItem(catDelegate, qDelegate).invoke(this)
        }
        // Like VodAllChip, choosing "all" also resets the query, so the full catalogue shows
        // rather than search results.
        scope.item {
            val label = if (movies) "All movies" else "All shows"
            val selected = catDelegate.value == "all"
            SideRow(
                label, selected, allCount,
                onSelect = {
                    catDelegate.value = "all"
                    qDelegate.value = ""
                }
            )
        }
        scope.item(content = VodComposables.categoriesHeader)
        // Category ids are the lazy-list keys, so they must be unique within cats or Compose
        // throws.
        scope.items(cats, key = { it.id }) { cat ->
            // Locked categories get a padlock prefix until parental unlock
            val lock = if (CatPrefs.isLocked(
                    ck,
                    cat.id
                ) && !Parental.unlocked()
            ) "🔒 " else ""
            val label = lock + cat.name
            val sel = catDelegate.value == cat.id
            // A category missing from counts shows 0 rather than failing.
            val n = counts[cat.id] ?: 0
            SideRow(
                label, sel, n,
                onSelect = { goCat(ck, catDelegate, qDelegate, cat.id) }
            )
        }
    }
}
