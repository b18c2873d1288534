/*
 * Draws one palette swatch as a filled circle and adds a check mark when its index equals the
 * profile's current colour index.
 */
package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ColorSwatchContent(private val col: Color, private val index: Int, private val profileState: MutableState<Profile>) {
    @Composable
    operator fun invoke(focusBoxScope: BoxScope, selected: Boolean) {
        // Padding is applied before the clip, so the coloured circle sits 5dp inside the box.
        Box(Modifier.fillMaxSize().padding(5.dp).clip(CircleShape).background(col), contentAlignment = Alignment.Center) {
            // The check reads the profile state instead of the selected parameter, which is unused
            // here, so it always follows the stored colour index.
            if (getProfile(profileState).c == index)
                Icon2(Ic.check, Color.Black, size = 18)
        }
    }
}
