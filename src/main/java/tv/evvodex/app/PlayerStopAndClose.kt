/*
 * Stops Player, then calls Nav.closePlayer(0); the shared INSTANCE holds no state.
 */
package tv.evvodex.app

internal class PlayerStopAndClose : Function0<Unit> {
    override fun invoke() {
      Player.stop()
      Nav.closePlayer(0)
    }

    companion object {
      @JvmField
      val INSTANCE: PlayerStopAndClose = PlayerStopAndClose()
    }
}
