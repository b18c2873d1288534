/*
 * Sets Nav.signOutAsk to false when invoked, as a no-argument callback.
 */
package tv.evvodex.app

internal object SignOutAskDismiss : Function0<Unit> {
    override fun invoke() = run { Nav.signOutAsk = false }
}
