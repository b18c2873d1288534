/*
 * Closes, then starts a live refresh reporting to ToastSetter unless one is running.
 */
package tv.evvodex.app

internal class RefreshAction(private val close: () -> Unit) : () -> Unit {
    override fun invoke() {
        close()
        if (Repo.refreshing == 0) Repo.refreshLive(ToastSetter)
    }
}
