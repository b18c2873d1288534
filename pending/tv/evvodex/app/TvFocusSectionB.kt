package tv.evvodex.app

import V.p_2
import V.q_2

internal object TvFocusSectionB : Function1<p_2, Unit> {
    /**
     * Same body as TvFocusSectionA, and it also sets section 2 only on TV.
     */
    override fun invoke(state: p_2) { if ((state as q_2).a() && Env.tv) Nav.section = 2 }
}
