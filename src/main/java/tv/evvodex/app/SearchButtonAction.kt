/*
 * Closes the caller's panel, then opens search through Quick.openSearch.
 */
package tv.evvodex.app

internal class SearchButtonAction(private val close: () -> Unit) : () -> Unit {
    override fun invoke() {
        close(); Quick.openSearch()
    }
}
