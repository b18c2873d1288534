/*
 * Draws one profile's card row: avatar, name and summary, an IN USE tag when it is the current
 * profile, and a gear icon. Name, summary and icon use fixed dark colours while the card is
 * focused and theme colours otherwise.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Focusable card content for one profile: avatar, name, summary, in-use tag and gear icon. */
internal class ProfileCardContent(
  private val profile: Profile,
) {
  @Suppress("UNUSED_PARAMETER")
  @Composable
  operator fun invoke(
    scope: BoxScope,
    focused: Boolean,
  ) {
    Row(
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Profiles.Avatar(profile, 40.dp)
      Spacer(Modifier.width(12.dp))
      // weight(1f) gives the text column all width left after the avatar, tag and icon, so those
      // sit at the row's ends; maxLines = 1 keeps each text to a single line.
      Column(modifier = Modifier.weight(1f)) {
        Txt(
          text = profile.name,
          size = 15.sp,
          color = if (focused) Color(0xFF111122) else ThemeColors.text,
          weight = FontWeight.SemiBold,
          maxLines = 1,
        )
        Txt(
          text = summary(profile),
          size = 11.sp,
          color = if (focused) Color(0xFF555566) else ThemeColors.muted,
          maxLines = 1,
        )
      }
      // Matched by id rather than by object, so the tag follows the current profile's id.
      if (profile.id == Profiles.cur.id) {
        Tag("IN USE", ThemeColors.ok.copy(alpha = 0.22f), ThemeColors.ok)
      }
      Spacer(Modifier.width(8.dp))
      Icon2(Ic.gear, if (focused) Color(0xFF111122) else ThemeColors.muted, 18.dp)
    }
  }
}
