/*
 * A String callback that stores the message as Nav.toast.
 */
package tv.evvodex.app

object RefreshToast : kotlin.jvm.functions.Function1<String, Unit> {
    override fun invoke(msg: String) {
        Nav.toast = msg
    }
}
