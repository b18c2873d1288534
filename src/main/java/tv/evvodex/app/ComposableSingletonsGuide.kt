/*
 * Stores the "Add a playlist" row content as a single lambda instance held by this object, so the
 * same instance is reused on every composition. The content takes the focus flag and lays out an
 * icon and a label in a padded row.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$GuideKt` {
  internal val addPlaylistRow = composableLambdaInstance(
    -691998120,
    false,
    @Composable { _: BoxScope, focused: Boolean ->
      Row(
        Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // While focused is true, icon and label both switch from cyan to ThemeColors.bg; keep the two
        // colours in step.
        Icon2(Ic.add, (if (focused) ThemeColors.bg else ThemeColors.cyan), 16)
        Spacer(Modifier.width(8.dp))
        // weight(1f, true) gives the label all the row width left after the icon and spacer.
        Txt("Add a playlist", 13.sp, (if (focused) ThemeColors.bg else ThemeColors.cyan), FontWeight.SemiBold, Modifier.weight(1f, true), 1)
        Unit
      }
      Unit
    }
  )
}
