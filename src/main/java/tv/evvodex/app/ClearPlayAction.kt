/*
 * Sets Nav.play to null when invoked, as a no-argument callback.
 */
package tv.evvodex.app

internal object ClearPlayAction : Function0<Unit> {
    override fun invoke() = run { Nav.play = null }
}
