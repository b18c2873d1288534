/*
 * Draws one category chip in a lazy row. It reads the category at the given index and marks the
 * chip selected when its id matches cat.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class PhoneGuideCategoryChip(private val items: List<Cat>, private val cat: MutableState<String>, private val q: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // The label gets a lock prefix when the live category is locked and parental control is
        // not unlocked.
        val lab = (if (CatPrefs.isLocked("live", c.id) && !Parental.unlocked()) "🔒 " else "") + c.name
        // The click handler is remembered on c, cat and q, so it is not rebuilt on every
        // recomposition.
        Chip(lab, cat.value == c.id, remember(c, cat, q) { PhoneGuideCatClick(c, cat, q) })
    }
}
