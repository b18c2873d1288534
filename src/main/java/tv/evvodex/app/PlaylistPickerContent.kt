/*
 * Draws the playlist picker: a header, a scrolling list of the session's systems, optional add and
 * remove buttons, and Cancel. Each row's click goes to a PlaylistPickerSwitch built for that
 * system and close. The row whose id matches Repo.sys is marked selected and carries curFr, so the
 * caller can move focus onto it. Add shows only when Quick.canAdd() is true, and remove also needs
 * more than one system. Each action object is remembered against its keys, so recomposition reuses
 * the same instance.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.PlaylistPickerContent(
    close: () -> Unit,
    session: Session?,
    curFr: FocusRequester,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconTile(
            Ic.playlist,
            ThemeColors.cyan,
            ThemeColors.cyan.copy(alpha = 0.14f),
            40.dp,
            12.dp,
            ThemeColors.cyan.copy(alpha = 0.35f),
        )
        Spacer(Modifier.width(12.dp))
        Txt("Switch playlist", 19.sp, ThemeColors.text, FontWeight.Bold)
    }
    Spacer(Modifier.height(12.dp))
    // The list is capped at 300 dp on TV and 380 dp elsewhere, and it scrolls past that height.
    Column(Modifier.heightIn(max = (if (Env.tv) 300 else 380).dp).verticalScroll(rememberScrollState())) {
        // A null session or a null systems list leaves the list empty.
        session?.systems?.forEach { s ->
            val selected = s.id == Repo.sys?.id
            // Only the selected row attaches curFr, so if no id matches Repo.sys, curFr is
            // attached to no row.
            FocusBox(
                Modifier.fillMaxWidth().padding(vertical = 3.dp).then(if (selected) Modifier.focusRequester(curFr) else Modifier),
                RoundedCornerShape(12.dp),
                remember(s, close) { PlaylistPickerSwitch(s, close) }, selected = selected, color = ThemeColors.panel,
            ) { f ->
                PlaylistPickerRow(s, selected, f)
            }
        }
    }
    // The whole add and remove block depends on Quick.canAdd(), so without it only the list and
    // Cancel appear.
    if (Quick.canAdd()) {
        Spacer(Modifier.height(10.dp))
        // Remembering keyed on close keeps one PlaylistPickerAddOpen per close callback across
        // recompositions.
        Btn("Add a playlist", remember(close) { PlaylistPickerAddOpen(close) }, Modifier.fillMaxWidth(), icon = Ic.add)
        // A null session counts as zero systems, so remove needs at least two known systems.
        if ((session?.systems?.size ?: 0) > 1) {
            // removal needs a second tap to confirm
            val confirm = remember { mutableStateOf(false) }
            Spacer(Modifier.height(8.dp))
            // The first tap only arms confirm and relabels the button. The second tap removes the
            // playlist and closes.
            // An unset Repo.sys shows empty quotes.
            Btn(if (confirm.value) "Tap again to remove \u201c${Repo.sys?.name ?: ""}\u201d"
                else "Remove current playlist",
                remember(close) { PlaylistPickerRemove(close, confirm) },
                Modifier.fillMaxWidth(), primary = false, icon = Ic.trash)
        }
    }
    Spacer(Modifier.height(10.dp))
    // Cancel passes close straight through with no wrapper action.
    Btn("Cancel", close, primary = false)
}
