/*
 * A single stateless no-argument callback whose call does nothing.
 */
package tv.evvodex.app

internal object FieldNoop : () -> Unit {
    override fun invoke() {
    }
}
