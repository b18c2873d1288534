package tv.evvodex.app

import androidx.compose.runtime.MutableState

// Click on a phone-guide category chip, behind the parental check.
class PhoneGuideCatClick(
    private val cat: Cat,
    private val selectedCat: MutableState<String>,
    private val query: MutableState<String>
) : Function0<Unit> {

    override operator fun invoke() {
        // Both updates sit inside the guard's block, so the category change and query reset happen
        // together or not at all.
        Parental.guard("live", cat.id) {
            // Selecting a category clears the search query.
            selectedCat.value = cat.id
            query.value = ""
        }
    }
}
