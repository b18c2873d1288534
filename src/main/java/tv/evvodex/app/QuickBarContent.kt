/*
 * Builds the quick-actions panel: a title, then Playlist, Search and Refresh buttons each shown
 * only when its condition holds, and Close always last. firstModifier gives the first
 * FocusRequester to whichever button calls it first, so initial focus lands on the topmost visible
 * button. Each action runs close before it acts.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.QuickBarContent(close: () -> Unit, first: FocusRequester) {
    Txt("Quick actions", 19.sp, ThemeColors.text, FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    // This is a plain local rather than state, so it starts false on every recomposition, and the
    // buttons call firstModifier in display order.
    var firstUsed = false

    // only the first button shown takes the initial focus
    fun firstModifier(): Modifier {
        val m = if (firstUsed) Modifier else Modifier.focusRequester(first)
        firstUsed = true
        return m.fillMaxWidth()
    }

    if (Quick.plShown()) {
        Btn("Playlist: ${Repo.sys?.name ?: ""}", remember { PlaylistButtonAction(close) }, firstModifier(), icon = Ic.playlist)
        Spacer(Modifier.height(8.dp))
    }
    if (Quick.hook != null) {
        // Search is the primary style only when the Playlist button is hidden.
        Btn("Search", remember { SearchButtonAction(close) }, firstModifier(), primary = !Quick.plShown(), icon = Ic.search)
        Spacer(Modifier.height(8.dp))
    }
    if (Nav.tab == 0) {
        // The label follows Repo.refreshing, and RefreshAction skips starting a refresh while one
        // is running.
        Btn(if (Repo.refreshing > 0) "Updating\u2026" else "Refresh channels", remember { RefreshAction(close) }, firstModifier(), primary = false, icon = Ic.refresh)
        Spacer(Modifier.height(8.dp))
    }
    Btn("Close", close, firstModifier(), primary = false)
}
