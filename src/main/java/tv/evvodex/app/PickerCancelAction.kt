/*
 * Closes the profile picker by setting Profiles.picking to false.
 */
package tv.evvodex.app

internal object PickerCancelAction : () -> Unit {
    override fun invoke() {
        Profiles.picking = false
    }
}
