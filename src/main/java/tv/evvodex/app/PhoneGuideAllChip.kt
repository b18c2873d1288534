/*
 * Shows the "All" category chip as a lazy-list item tied to a mutable category string.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The phone guide's "All" category chip.
class PhoneGuideAllChip(
    private val cat: MutableState<String>
) {

    @Composable
    fun LazyItemScope.invoke() {
        // Clicking stores "all", so the flag it passes reads true on recomposition.
        Chip("All", cat.value == "all", { cat.value = "all" })
    }
}
