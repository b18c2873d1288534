/*
 * Shows the "Recently Viewed" category chip as a lazy-list item tied to a mutable category string.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The phone guide's "Recently Viewed" category chip.
class PhoneGuideHistChip(
    private val cat: MutableState<String>
) {

    @Composable
    fun LazyItemScope.invoke() {
        // Clicking stores "hist", so the flag it passes reads true on recomposition.
        Chip("Recently Viewed", cat.value == "hist", { cat.value = "hist" })
    }
}
