package tv.evvodex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// The Guide screen's DisposableEffect: on leaving, stop the player unless a channel is set to play, and mark live as left.
object GuideScreenEffect : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * Runs on dispose; Nav.leftLive is set whether or not the player was stopped.
     */
    override operator fun invoke(it: DisposableEffectScope): DisposableEffectResult = it.onDispose { if (Nav.play == null) Player.stop(); Nav.leftLive = true }
}
