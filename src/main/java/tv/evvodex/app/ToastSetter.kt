/*
 * Shows a message by storing the given text in Nav.toast.
 */
package tv.evvodex.app

internal object ToastSetter : Function1<String, Unit> {
    override fun invoke(text: String) {
        Nav.toast = text
    }
}
