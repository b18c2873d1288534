/*
 * Calls Nav.returnToPlayer when invoked, as a reusable no-argument callback.
 */
package tv.evvodex.app

internal object ReturnToPlayerAction : Function0<Unit> {
    override fun invoke() = run { Nav.returnToPlayer() }
}
