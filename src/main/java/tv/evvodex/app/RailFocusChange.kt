package tv.evvodex.app

import androidx.compose.ui.focus.FocusState

/** Focus on any rail item selects section 0; leaving the rail clears the rail hint. */
val RailFocusChange = { fs: FocusState -> Nav.railFocused = fs.hasFocus; if (fs.hasFocus) Nav.section = 0 else Nav.railHint = null }
