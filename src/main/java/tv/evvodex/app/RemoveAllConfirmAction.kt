/*
 * Clears the remove-all question, calls Profiles.removeAll, then shows a toast.
 */
package tv.evvodex.app

internal object RemoveAllConfirmAction : () -> Unit {
    override fun invoke() {
        Profiles.removeAllAsk = false
        Profiles.removeAll(); Nav.toast = "All profiles removed"
    }
}
