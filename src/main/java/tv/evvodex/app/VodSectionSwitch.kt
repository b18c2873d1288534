package tv.evvodex.app

/**
 * Section 1 is set only while the sidebar has focus.
 */
internal val VodSectionSwitch: (androidx.compose.ui.focus.FocusState) -> Unit = { if (it.hasFocus) Nav.section = 1 }
