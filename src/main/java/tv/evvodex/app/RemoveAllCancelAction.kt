/*
 * Dismisses the remove-all question by clearing its flag, removing nothing.
 */
package tv.evvodex.app

internal object RemoveAllCancelAction : () -> Unit {
    override fun invoke() {
        Profiles.removeAllAsk = false
    }
}
