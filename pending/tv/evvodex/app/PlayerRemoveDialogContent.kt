package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Confirm step for taking chan off the live history list. The removal itself uses the index held
 * in rmIdxDelegate, not chan.
 */
internal class PlayerRemoveDialogContent(
    private val chan: Chan,
    private val keep: FocusRequester,
    private val arm: OkArm,
    private val rmIdxDelegate: MutableState<Int>,
    private val rmAskDelegate: MutableState<Chan?>,
    private val histRefocusDelegate: MutableState<Int>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(dlgCard: ColumnScope, composer: Composer, changed: Int) {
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
        // Removes by the stored index, so that index must still point at chan when confirmed.
        // Clearing rmAsk and bumping histRefocus ends the dialog the same way as Keep.
        Btn(text = "Remove", icon = Ic.trash, onClick = {
          arm.arm()
          removeFromHistory("live", rmIdxDelegate.value)
          rmAskDelegate.value = null
          histRefocusDelegate.value = histRefocusDelegate.value + 1
        })
        // Keep changes no history. Like Remove, it calls arm.arm() first and then clears the
        // request.
        Btn(text = "Keep", modifier = Modifier.focusRequester(keep), primary = false, onClick = {
          arm.arm()
          rmAskDelegate.value = null
          histRefocusDelegate.value = histRefocusDelegate.value + 1
        })
      }
    }
}
