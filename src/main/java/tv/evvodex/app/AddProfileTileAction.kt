/*
 * Closes the picker and opens tab 4's Profiles settings page with wantNew set.
 */
package tv.evvodex.app

internal object AddProfileTileAction : () -> Unit {
override fun invoke() {
Profiles.picking = false; Nav.tab = 4; Nav.detail = null; Nav.vpnOnly = false; Nav.settingsPage = "Profiles"; Profiles.wantNew = true
}
}
