/*
 * Callback that detaches a media3 PlayerView from its player by nulling it.
 */
package tv.evvodex.app

import androidx.media3.ui.PlayerView

internal object ClearVideoPlayer : Function1<PlayerView, Unit> { override fun invoke(it: PlayerView) { it.player = null } }
