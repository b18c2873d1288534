package tv.evvodex.app

import V.p_2
import V.q_2

private object VodSectionChange : (p_2) -> Unit {
    override fun invoke(event: p_2) {
        // Any event that isn't q_2 throws; section 2 is set only when a() is true.
        if ((event as q_2).a()) Nav.section = 2
    }
}
