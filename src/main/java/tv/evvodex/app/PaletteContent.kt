/*
 * Lays out one circular 40dp focus box per palette colour. Clicking a box stores its index as the
 * profile's colour, and the box whose index matches is marked selected.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PaletteContent(private val profileState: MutableState<Profile>) {
    @Composable
    operator fun invoke() {
        // The loop index is the stored colour value, so reordering PALETTE changes which colour
        // existing profiles show.
        Profiles.PALETTE.forEachIndexed { i, c ->
            FocusBox(
                Modifier.size(40.dp),
                CircleShape,
                onClick = ColorClick(i, profileState),
                selected = getProfile(profileState).c == i,
                focusColor = Color.White,
                scaleOnFocus = false,
                content = { selected -> ColorSwatchContent(c, i, profileState)(this, selected) },
            )
        }
    }
}
