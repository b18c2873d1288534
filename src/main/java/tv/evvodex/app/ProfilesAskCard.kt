/*
 * Settings row with a toggle for whether the profile picker appears at launch. Local state mirrors
 * Profiles.askAtStart, and each flip writes through to Profiles.setAskAtStart.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** "Ask who's watching at start". */
@Composable
internal fun ColumnScope.ProfilesAskCard() {
    // The toggle is seeded once from Profiles. remember keeps this value across recompositions
    // instead of reading it again.
    var ask by remember { mutableStateOf(Profiles.askAtStart()) }
    Opt(
        "Ask who's watching",
        "Off: the app opens on the profile used last. On: the “Who's watching?” screen shows first.",
        true,
    ) {
        Toggle(ask) {
            ask = it
            Profiles.setAskAtStart(it)
        }
    }
}
