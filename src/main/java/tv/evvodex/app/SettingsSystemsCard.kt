/*
 * Settings card listing the provider, the account and the device. A chip row for switching
 * playlists follows only when a session exists and it either has more than one system or
 * Quick.canAdd() is true. Each chip compares its id with Repo.sys to show which playlist is
 * active.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.SettingsSystemsCard() {
    Line("Provider", Cfg.name)
    // Shows a dash when there is no session, when the client is null, and also when the client is
    // blank.
    Line("Account", Repo.session?.client?.ifBlank { "—" } ?: "—")
    // The device row is the last one when no playlist chooser follows it
    Line("Device", Env.nickname, (Repo.session?.systems?.size ?: 0) <= 1 && !Quick.canAdd())
    val sess = Repo.session
    if (sess != null && (sess.systems.size > 1 || Quick.canAdd())) {
        Spacer(Modifier.height(10.dp))
        Txt("Playlist", 12.sp, ThemeColors.muted, FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        FlowRowCompat {
            sess.systems.forEach { s ->
                val id = s.id
                Chip(s.name, id == Repo.sys?.id, {
                    // Tapping the chip that is already active does nothing, so no switch or toast
                    // is repeated.
                    if (id != Repo.sys?.id) {
                        Repo.switchSystem(s.id)
                        Nav.toast = "Switched to ${s.name}"
                    }
                })
            }
            if (Quick.canAdd()) Chip("+ Add a playlist", false, { Quick.addOpen = true })
        }
    }
}
