package tv.evvodex.app

/**
 * The cast is unchecked, so any V.p_2 that is not a V.q_2 throws ClassCastException.
 */
private val VodSectionSwitch: (V.p_2) -> Unit = { if ((it as V.q_2).a()) Nav.setSection(1) }
