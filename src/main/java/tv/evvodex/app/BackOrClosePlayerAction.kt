package tv.evvodex.app

internal object BackOrClosePlayerAction : Function0<Unit> {
    /**
     * Only a missing callback counts as unhandled, so the player closes; the callback closes it itself.
     */
    override fun invoke() { if (Nav.playBack?.invoke() == null) Nav.closePlayer() }
}
