/*
 * Translates key events on the multiview grid into actions. Confirm keys open the menu for the
 * selected tile (Multi.sel), and menu or settings keys raise the layout picker. Arrow keys move
 * the selection, and channel or page keys zap. Each handled key increments kick before acting.
 * Returning true consumes the event, and returning false lets other handlers see it.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.Key

internal class MultiViewKeyHandler(
    private val kick: MutableState<Int>,
    private val menuFor: MutableState<Int?>,
    private val layPick: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    // Menu and layout keys act on release and are always consumed; moving and zapping act on press.
    override fun invoke(event: KeyEvent): Boolean {
        val key = event.key.keyCode
        val down = event.type == KeyEventType.KeyDown
        val up = event.type == KeyEventType.KeyUp
        return when {
            // Confirm keys return true on KeyDown too, so the press is swallowed. menuFor is only
            // set on the matching KeyUp, taking the selection current at that moment.
            key in listOf(Key.DirectionCenter.keyCode, Key.Enter.keyCode, Key.NumPadEnter.keyCode) -> {
                if (up) {
                    kick.value++; menuFor.value = Multi.sel
                }; true
            }

            key in listOf(Key.Menu.keyCode, Key.Settings.keyCode) -> {
                if (up) {
                    kick.value++; layPick.value = true
                }; true
            }

            // Only KeyDown reaches this branch. A KeyUp of an arrow or channel key, like any
            // unlisted key, returns false and propagates.
            down -> {
                when (key) {
                    Key.DirectionLeft.keyCode -> {
                        // Multi.move takes a horizontal delta then a vertical one, with up as (0,
                        // -1) and down as (0, 1).
                        kick.value++; Multi.move(-1, 0); true
                    }

                    Key.DirectionRight.keyCode -> {
                        kick.value++; Multi.move(1, 0); true
                    }

                    Key.DirectionUp.keyCode -> {
                        kick.value++; Multi.move(0, -1); true
                    }

                    Key.DirectionDown.keyCode -> {
                        kick.value++; Multi.move(0, 1); true
                    }

                    // Channel or page up zaps by -1 and down by +1.
                    Key.ChannelUp.keyCode, Key.PageUp.keyCode -> {
                        kick.value++; Multi.zap(-1); true
                    }

                    Key.ChannelDown.keyCode, Key.PageDown.keyCode -> {
                        kick.value++; Multi.zap(1); true
                    }

                    else -> false
                }
            }

            else -> false
        }
    }

}
