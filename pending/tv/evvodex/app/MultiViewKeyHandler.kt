package tv.evvodex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import f0.a_2

private class MultiViewKeyHandler(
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
            // The menu opens for whichever screen is selected when the key is released.
            key in listOf(a_2.g, a_2.i, a_2.n) -> {
                if (up) {
                    kick.value++; menuFor.value = Multi.sel
                }; true
            }

            // This only opens the layout picker; the layout changes when a tile is picked there.
            key in listOf(a_2.k, a_2.r) -> {
                if (up) {
                    kick.value++; layPick.value = true
                }; true
            }

            // Every handled key bumps kick. Releases of move and zap keys return false.
            down -> {
                when (key) {
                    a_2.e -> {
                        kick.value++; Multi.move(-1, 0); true
                    }

                    a_2.f -> {
                        kick.value++; Multi.move(1, 0); true
                    }

                    a_2.c -> {
                        kick.value++; Multi.move(0, -1); true
                    }

                    a_2.d -> {
                        kick.value++; Multi.move(0, 1); true
                    }

                    // Two keys map to each zap direction.
                    a_2.p, a_2.l -> {
                        kick.value++; Multi.zap(-1); true
                    }

                    a_2.q, a_2.m -> {
                        kick.value++; Multi.zap(1); true
                    }

                    else -> false
                }
            }

            else -> false
        }
    }

}
