/*
 * Opens quick search when a hook is registered, otherwise shows a toast.
 */
package tv.evvodex.app

internal object SearchAction : Function0<Unit> {
    override fun invoke() {
        if (Quick.hook != null) {
            Quick.openSearch()
        } else {
            Nav.toast = "Search is in TV, Movies, Shows and Sports"
        }
    }
}
