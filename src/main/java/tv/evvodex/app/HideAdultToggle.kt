package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun HideAdultToggle(p: MutableState<Profile>) {
    // The hide-adult flag a is updated only inside lock("kids"); other fields keep their values.
    Toggle(p.value.a, { v -> lock("kids") { p.value = p.value.copy(a = v) } })
}
