package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RestrictedToggle(p: MutableState<Profile>) {
    // The restricted flag w changes only through lock("kids"), same as subtitles.
    Toggle(p.value.w, { v -> lock("kids") { p.value = p.value.copy(w = v) } })
}
