package tv.evvodex.app

import androidx.compose.ui.focus.FocusState

/** Entering the rail selects section 0; leaving it clears the rail hint. */
val RailFocusChange = { fs: FocusState -> Nav.railFocused = fs.isFocused; if (fs.isFocused) Nav.section = 0 else Nav.railHint = null }
