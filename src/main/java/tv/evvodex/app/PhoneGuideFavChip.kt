/*
 * Shows the "★ Favorites" category chip as a lazy-list item tied to a mutable category string.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The phone guide's "Favorites" category chip.
class PhoneGuideFavChip(
    private val cat: MutableState<String>
) {

    @Composable
    fun LazyItemScope.invoke() {
        // Clicking stores "fav", so the flag it passes reads true on recomposition.
        Chip("★ Favorites", cat.value == "fav", { cat.value = "fav" })
    }
}
