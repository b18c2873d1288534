/*
 * Keeps the VOD screen's fixed composable pieces as lambdas on an object, each allocated once.
 * There is an empty-list message, a categories header and a backdrop image. The first two are
 * LazyItemScope extensions for lazy-list item slots.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import androidx.compose.ui.text.font.FontWeight

/** Static content for the VOD screen (text, actions wiring). */
object VodComposables {
    internal val emptyRow: @Composable LazyItemScope.() -> Unit = {
        Txt("Nothing here yet.", 14.sp, C.Muted, modifier = Modifier.padding(18.dp))
    }
    internal val categoriesHeader: @Composable LazyItemScope.() -> Unit = {
        Txt(
            "CATEGORIES", 10.sp, C.Muted, FontWeight.Bold,
            Modifier.padding(start = 14.dp, top = 12.dp, bottom = 4.dp)
        )
    }
    /**
     * Coil's AsyncImage loads the string. Crop fills the whole area and cuts off any overflow, and
     * alpha 0.55 draws the image at 55% opacity.
     */
    internal val backdrop: @Composable (String) -> Unit = { img ->
        AsyncImage(
            model = img,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.55f
        )
    }
}
