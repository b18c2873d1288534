/*
 * Runs close, then sets Quick.plOpen to open the playlist picker.
 */
package tv.evvodex.app

internal class PlaylistButtonAction(private val close: () -> Unit) : () -> Unit {
    override fun invoke() {
        close(); Quick.plOpen = true
    }
}
