/*
 * Clears Profiles.picking to close the profile picker, and changes nothing else.
 */
package tv.evvodex.app

object ClosePickerAction : () -> Unit {
override fun invoke() {
Profiles.picking = false
}
}
