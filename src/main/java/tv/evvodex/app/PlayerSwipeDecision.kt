/*
 * Acts on the drag totals in dx and dy: the larger axis wins, and a move must exceed swipe.
 * Vertically, down opens the menu and up pins the chrome; horizontally, flashBack runs only when
 * live.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal class PlayerSwipeDecision(
    private val dy: Ref.FloatRef,
    private val dx: Ref.FloatRef,
    private val swipe: Float,
    private val live: Boolean,
    private val menu: MutableState<Boolean>,
    private val touch: MutableState<Int>,
    private val chrome: MutableState<Boolean>,
    private val pinned: MutableState<Boolean>,
    private val last: Chan?,
    private val r: MutableState<PlayReq>,
) : Function0<Unit> {
    override fun invoke() {
      // Vertical swipe: down opens the menu, up shows and pins the chrome
      if (abs(dy.element) > abs(dx.element)) {
        // With swipe 50, dy -30 and dx 10 is vertical but short, so nothing happens.
        if (dy.element > swipe) {
          menu.value = true
          touch.value = touch.value + 1
        } else if (dy.element < (-swipe)) {
          chrome.value = true
          pinned.value = true
          touch.value = touch.value + 1
        }
      } else if ((abs(dx.element) > swipe) && live) {
        flashBack(last, r, chrome, pinned, touch)
      }
    }
}
