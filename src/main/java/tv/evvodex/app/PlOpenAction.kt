/*
 * Sets Quick.plOpen to true when invoked, as a no-argument callback.
 */
package tv.evvodex.app

internal object PlOpenAction : Function0<Unit> {
    override fun invoke() = run { Quick.plOpen = true }
}
