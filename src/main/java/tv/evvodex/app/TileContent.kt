package tv.evvodex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** The avatar + name + status tag of a profile tile, stacked vertically and centered.
 *  A focused tile draws its name and tag text dark. */
@Composable
fun ProfileTileContent(profile: Profile, locked: String, focused: Boolean) {
    Column(Modifier.fillMaxWidth(1f).padding(horizontal = 8.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // TV builds get a larger avatar, 78dp against 62dp elsewhere.
        Profiles.Avatar(profile, if (Env.tv) 78.dp else 62.dp)
        Spacer(Modifier.height(10.dp))
        Txt(profile.name, 15.sp,
            if (focused) Color(0xFF111122) else ThemeColors.text,
            FontWeight.Bold,
            maxLines = 1, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        // Only one tag shows. A locked reason outranks KIDS and LIMITED, and KIDS outranks
        // LIMITED.
        if (locked.isNotEmpty()) {
            // Locked: the tag shows the reason, upper-cased and cut to 10 characters.
            Tag(locked.uppercase(Locale.ROOT).take(10), Color(0x33FFB020), ThemeColors.warn)
        } else if (profile.w) {
            // The KIDS fill stays the accent at 25% alpha. Focus changes only its text colour.
            Tag("KIDS", ThemeColors.accent.copy(alpha = 0.25f),
                if (focused) Color(0xFF111122) else ThemeColors.accent)
        } else if (profile.score > 0) {
            // Limited profiles wear the quiet LIMITED tag (panel2 fill / muted text).
            Tag("LIMITED", ThemeColors.panel2,
                if (focused) Color(0xFF111122) else ThemeColors.muted)
        } else {
            // No tag: an empty slot takes its place.
            Spacer(Modifier.height(16.dp))
        }
    }
}
