/*
 * Stateless handler that calls Nav.closePlayer(); callers share the single INSTANCE.
 */
package tv.evvodex.app

internal class PlayerCloseDefault : Function0<Unit> {
    override fun invoke() {
      Nav.closePlayer()
    }

    companion object {
      @JvmField
      val INSTANCE: PlayerCloseDefault = PlayerCloseDefault()
    }
}
