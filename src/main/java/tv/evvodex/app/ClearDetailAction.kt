/*
 * Sets Nav.detail to null when invoked, as a no-argument callback.
 */
package tv.evvodex.app

internal object ClearDetailAction : Function0<Unit> {
    override fun invoke() = run { Nav.detail = null }
}
