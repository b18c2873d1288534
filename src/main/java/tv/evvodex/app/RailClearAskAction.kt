/*
 * Sets Nav.clearAsk to true when invoked, as a no-argument callback.
 */
package tv.evvodex.app

internal object RailClearAskAction : Function0<Unit> {
    override fun invoke() = run { Nav.clearAsk = true }
}
