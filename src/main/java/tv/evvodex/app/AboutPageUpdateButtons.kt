package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable internal fun UpdateSection(info: UpdateInfo?) {
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // The install action only shows when an update is known; the check action is always there.
    if (info != null) {
      // Install opens the update prompt rather than installing directly.
      Btn("Install ${info.name}", AboutPageOpenPrompt, icon = Ic.download)
    }
    // The same handler is passed whichever label Updater.checking selects.
    Btn(if (Updater.checking) "Checking…" else "Check now", AboutPageCheckNow, primary = false, icon = Ic.refresh)
  }
}
