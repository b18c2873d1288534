package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AllowListToggle(p: MutableState<Profile>) {
    // The allow-list flag w changes only through lock("kids"), same as subtitles.
    Toggle(p.value.w, { v -> lock("kids") { p.value = p.value.copy(w = v) } })
}
