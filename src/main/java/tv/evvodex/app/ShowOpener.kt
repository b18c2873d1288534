/*
 * Wraps one show as a no-argument click callback that opens it.
 */
package tv.evvodex.app

internal class ShowOpener(private val show: Show) : () -> Unit {
    override operator fun invoke() {
        openShow(show)
    }
}
