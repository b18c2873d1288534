/*
 * When invoked, calls close first, then sets Quick.addOpen to true.
 */
package tv.evvodex.app

internal class PlaylistPickerAddOpen(
    private val close: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
                        close()
                        Quick.addOpen = true
                    }
}
