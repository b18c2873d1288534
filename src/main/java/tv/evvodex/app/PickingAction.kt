/*
 * Sets Profiles.picking to true when invoked, as a no-argument callback.
 */
package tv.evvodex.app

internal object PickingAction : Function0<Unit> {
    override fun invoke() = run { Profiles.picking = true }
}
