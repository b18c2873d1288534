package tv.evvodex.app

import androidx.compose.ui.focus.FocusState

internal object TvGuideGridFocus : Function1<FocusState, Unit> {
    /**
     * Same body as TvGuideCategoriesFocus, and it also sets section 2 only on TV.
     */
    override fun invoke(state: FocusState) { if (state.isFocused && Env.tv) Nav.section = 2 }
}
