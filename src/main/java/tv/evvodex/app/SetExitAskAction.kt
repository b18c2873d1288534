/*
 * Sets Nav.exitAsk to true when invoked, as a no-argument callback.
 */
package tv.evvodex.app

internal object SetExitAskAction : Function0<Unit> {
    override fun invoke() = run { Nav.exitAsk = true }
}
