/*
 * Renders the episode at index as a full-width focusable box with rounded corners.
 * VodDetailEpisodeInfo draws its content, and a click starts playback through VodDetailPlayAction.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Episode row of the episode list's items(key=, contentType=) call. */
@androidx.compose.runtime.Composable
internal fun LazyItemScope.VodDetailEpisodeItem(
    items: List<Episode>,
    index: Int,
    dcat: String,
    id: Int,
    title: String
) {
    val e = items[index]
    // Keyed on all four inputs, so a new action object is built only when one of them changes
    // between recompositions.
    val onClick =
        androidx.compose.runtime.remember(
            dcat,
            id,
            title,
            e
        ) { VodDetailPlayAction(dcat, id, title, e) }
    FocusBox(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        RoundedCornerShape(14.dp),
        onClick
    ) { focused -> VodDetailEpisodeInfo(focused, e) }
}
