package tv.evvodex.app

import androidx.compose.ui.focus.FocusState

internal object VodSectionChange : (FocusState) -> Unit {
    override fun invoke(event: FocusState) {
        // Section 2 is set only while the content has focus.
        if (event.hasFocus) Nav.section = 2
    }
}
