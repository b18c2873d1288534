package tv.evvodex.app

/**
 * Shows the given message by assigning it to Nav.toast.
 */
object RefreshToast : kotlin.jvm.functions.Function1<String, Unit> {
    override fun invoke(p1: String) {
        Nav.toast = p1
    }
}
