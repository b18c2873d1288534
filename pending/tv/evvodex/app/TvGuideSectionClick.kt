/*
 * Focus listener that calls Nav.setSection(2) on gaining focus; losing focus does nothing.
 */
package tv.evvodex.app

import androidx.compose.ui.focus.FocusState
import kotlin.jvm.internal.Lambda

private object TvGuideSectionClick : Lambda<Unit>(1), (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        if (it.isFocused) Nav.setSection(2)
    }
}
