/*
 * Sets Nav.section to 2 when a focus change reports focus while Env.tv holds.
 */
package tv.evvodex.app

import androidx.compose.ui.focus.FocusState

internal object TvGuideCategoriesFocus : Function1<FocusState, Unit> {
    /**
     * Nav.section changes only on TV.
     */
    override fun invoke(state: FocusState) { if (state.isFocused && Env.tv) Nav.section = 2 }
}
