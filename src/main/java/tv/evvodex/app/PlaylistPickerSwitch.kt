/*
 * When invoked, calls Quick.switchTo with this playlist's id, then calls close.
 */
package tv.evvodex.app

internal class PlaylistPickerSwitch(
    private val sys: Sys,
    private val close: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
                        Quick.switchTo(sys.id)
                        close()
                    }
}
