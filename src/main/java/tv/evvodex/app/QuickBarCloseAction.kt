/*
 * Sets Quick.barOpen to false, as a shared stateless close callback.
 */
package tv.evvodex.app

internal object QuickBarCloseAction : Function0<Unit> {
    override fun invoke() {
        Quick.barOpen = false
    }
}
