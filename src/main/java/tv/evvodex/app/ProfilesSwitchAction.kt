/*
 * Sets Profiles.picking to true when run, with no other effect.
 */
package tv.evvodex.app

internal object ProfilesSwitchAction : Function0<Unit> {
  override fun invoke() { Profiles.picking = true }
}
