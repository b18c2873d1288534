/*
 * Closes the PIN dialog by clearing Profiles.pinFor; nothing gets selected.
 */
package tv.evvodex.app

internal object PinDialogCancelAction : () -> Unit {
    override fun invoke() {
        Profiles.pinFor = null
    }
}
