package tv.evvodex.app

import mediaui.PlayerView

/**
 * Detaches the player from this view only; the player object itself is left alone.
 */
private object ClearVideoPlayer : Function1<PlayerView, Unit> { override fun invoke(it: PlayerView) { it.player = null } }
