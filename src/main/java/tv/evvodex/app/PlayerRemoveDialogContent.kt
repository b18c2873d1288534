package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Confirm step for taking chan off the live history list. The removal goes by chan's id: the
 * index held in rmIdx counts the shown row, which skips locked and unknown channels.
 */
internal class PlayerRemoveDialogContent(
    private val chan: Chan,
    private val keep: FocusRequester,
    private val arm: OkArm,
    private val rmIdx: MutableState<Int>,
    private val rmAsk: MutableState<Chan?>,
    private val histRefocus: MutableState<Int>,
) {
    @Composable
    operator fun invoke(dlgCard: ColumnScope) {
      // Title row: warning tile beside the question
      Row(verticalAlignment = Alignment.CenterVertically) {
        IconTile(Ic.trash, AppColors.warn, AppColors.warn.copy(alpha = 0.15f), 40.dp, 12.dp, AppColors.warn.copy(alpha = 0.35f))
        Spacer(modifier = Modifier.width(12.dp))
        Txt(text = "Remove from recently viewed?", size = 18.sp, color = AppColors.text, weight = FontWeight.Bold)
      }
      Spacer(modifier = Modifier.height(10.dp))
      Txt(text = "" + chan.name + " will be taken off your recently viewed list. The channel itself isn't affected.", size = 12.sp, color = AppColors.muted, lineHeight = 18.sp)
      Spacer(modifier = Modifier.height(18.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Clearing rmAsk and bumping histRefocus ends the dialog the same way as Keep.
        Btn(text = "Remove", icon = Ic.trash, onClick = {
          arm.arm()
          PlayerScreenRemoveAction(arm, chan, rmIdx, rmAsk, histRefocus)()
        })
        // Keep changes no history. Like Remove, it calls arm.arm() first and then clears the
        // request.
        Btn(text = "Keep", modifier = Modifier.focusRequester(keep), primary = false, onClick = {
          arm.arm()
          PlayerScreenHistoryAction(arm, rmAsk, histRefocus)()
        })
      }
    }
}
