/*
 * Clears Profiles.deleteAsk, which dismisses the pending delete question without deleting
 * anything.
 */
package tv.evvodex.app

internal object DeleteProfileCancelAction : () -> Unit {
    override fun invoke() {
        Profiles.deleteAsk = null
    }
}
