/*
 * Builds the dialog card that asks whether the “Who's watching?” screen should appear at every
 * start, with a yes button and a no button stacked at full width. The caller supplies the focus
 * requester, which is attached to the yes button so focus can be moved there when the dialog
 * opens. Both answers go through shared action objects, and each of them clears Profiles.askPrompt
 * to close the dialog.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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

class AskPromptContent(private val fr: FocusRequester) {
/**
 * The modal BoxScope parameter is not used in the body, because the card lays itself out.
 */
@Composable operator fun invoke(modal: BoxScope) {
DlgCard(width = 440.dp) {
Row(verticalAlignment = Alignment.CenterVertically) { IconTile(Ic.eye, ThemeColors.accent, ThemeColors.accent.copy(
alpha = 0.14f
), 40.dp, 12.dp, ThemeColors.accent.copy(
alpha = 0.35f
)); Spacer(Modifier.width(12.dp)); Txt("Ask who's watching?", 19.sp, ThemeColors.text, FontWeight.Bold, Modifier.weight(
1f
)) }
Spacer(Modifier.height(10.dp))
Txt("You now have more than one profile. Show the “Who's watching?” screen every time ${Cfg.name} starts? If not, it opens on the profile used last. You can change this any time in Settings > Profiles.", 12.sp, ThemeColors.muted, lineHeight = 18.sp)
Spacer(Modifier.height(18.dp))
Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
// Yes also saves ask-at-start as true, while No only closes the prompt and leaves that setting as
// it was.
BtnGo("Yes, ask me", AskPromptYesAction, Modifier.fillMaxWidth().focusRequester(fr), Ic.check)
BtnNo("No, open the last profile", AskPromptNoAction, Modifier.fillMaxWidth())
}
}
}
}
