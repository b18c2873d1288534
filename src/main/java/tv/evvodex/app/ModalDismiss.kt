/*
 * Forwards a dismiss request to onDismiss only when outside dismissal and cancelling are both
 * enabled, and ignores it otherwise.
 */
package tv.evvodex.app

internal class ModalDismiss(
    private val dismissOnOutside: Boolean,
    private val cancelable: Boolean,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (dismissOnOutside && cancelable) {
            onDismiss()
        }
    }
}
