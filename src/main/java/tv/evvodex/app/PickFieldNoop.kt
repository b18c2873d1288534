/*
 * A single shared callback whose invocation does nothing and returns Unit.
 */
package tv.evvodex.app

internal object PickFieldNoop : () -> Unit {
    override fun invoke() {}
}
