/*
 * Builds a confirmation card with a trash icon in the bad color, a title and body given by the
 * caller, and Cancel and confirm buttons side by side. The caller passes both callbacks and the
 * confirm label. The focus requester is attached to Cancel, so focus moved through it lands there
 * rather than on the trash button.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ProfilesConfirmContent(
private val body: String,
private val title: String,
private val onNo: () -> Unit,
private val fr: FocusRequester,
private val go: String,
private val onYes: () -> Unit
) {
/**
 * The modal parameter is unused, so the card does not place itself within the BoxScope.
 */
@Composable operator fun invoke(modal: BoxScope) {
DlgCard(width = 440.dp) {
Row(verticalAlignment = Alignment.CenterVertically) { IconTile(Ic.trash, ThemeColors.bad, ThemeColors.bad.copy(
alpha = 0.15f
), 40.dp, 12.dp, ThemeColors.bad.copy(
alpha = 0.35f
)); Spacer(Modifier.width(12.dp)); Txt(title, 19.sp, ThemeColors.text, FontWeight.Bold, Modifier.weight(
1f
)) }
Spacer(Modifier.height(10.dp))
Txt(body, 12.sp, ThemeColors.muted, lineHeight = 18.sp)
Spacer(Modifier.height(18.dp))
Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
Btn("Cancel", onNo, Modifier.focusRequester(fr)); Btn(go, onYes, Modifier, false, Ic.trash)
}
}
}
}
