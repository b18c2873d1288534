/*
 * Stores the close-button content as one lambda whose Boolean argument picks the icon colour.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$LoginKt` {
  internal val closeIcon: @Composable BoxScope.(Boolean) -> Unit =
    @Composable { b: Boolean ->
      Box(
        Modifier.padding(12.dp),
        Alignment.Center
      ) {
        // True draws the icon in ThemeColors.bg, false in ThemeColors.muted.
        Icon2(Ic.close, (if (b) ThemeColors.bg else ThemeColors.muted), 16)
        Unit
      }
      Unit
    }
}
