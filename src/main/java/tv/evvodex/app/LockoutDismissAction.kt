/*
 * An action whose invoke does nothing, so running it changes no state.
 */
package tv.evvodex.app

internal object LockoutDismissAction : () -> Unit {
    override fun invoke() {}
}
