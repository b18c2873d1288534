/*
 * Closes the player unless Nav.playBack exists and returns true when invoked.
 */
package tv.evvodex.app

internal object BackOrClosePlayerAction : Function0<Unit> {
    override fun invoke() { if (Nav.playBack?.invoke() != true) Nav.closePlayer() }
}
