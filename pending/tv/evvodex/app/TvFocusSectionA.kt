package tv.evvodex.app

import V.p_2
import V.q_2

internal object TvFocusSectionA : Function1<p_2, Unit> {
    /**
     * Throws if state is not q_2; Nav.section changes only on TV.
     */
    override fun invoke(state: p_2) { if ((state as q_2).a() && Env.tv) Nav.section = 2 }
}
