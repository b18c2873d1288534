/*
 * Forwards each invocation unchanged to the supplied onCancel callback.
 */
package tv.evvodex.app

internal class PinCancelAction(private val onCancel: () -> Unit) : () -> Unit {
    override fun invoke() {
        onCancel.invoke()
    }
}
