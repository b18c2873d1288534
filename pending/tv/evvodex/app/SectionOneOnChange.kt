package tv.evvodex.app

import V.p_2
import V.q_2

// Switches navigation to section 1 once the element reports the focus state.
private object SectionOneOnChange : (p_2) -> Unit {
    override fun invoke(it: p_2) {
        // The cast throws if the value is not a q_2; false leaves section unchanged.
        if ((it as q_2).a()) Nav.section = 1
    }
}
