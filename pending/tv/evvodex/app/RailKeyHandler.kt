package tv.evvodex.app

import K2.t_2
import f0.a_2
import f0.b_2
import f0.c_2

/** Key handler for the rail: on key-down of the handled key, focus the category column. */
internal object RailKeyHandler : Function1<b_2, Boolean> {
    override fun invoke(e: b_2): Boolean {
        // Returns false for events this handler does not take, so other handlers still receive
        // them.
        val k = e.a; return if (!t_2.v(c_2.K(k), 2)) false else when {
            // The key is consumed only when Nav.focusCats is set, otherwise it passes through.
            a_2.a(S2.f_2.c(k.keyCode), a_2.f) -> { val fc = Nav.focusCats ?: return false; fc(); true }
            else -> false
        }
    }
}
