/*
 * Bold, muted section heading for the TV channel list, with 6 dp of padding above and 4 dp below.
 * The LazyItemScope receiver means it is called from inside a lazy list item.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.FindHeader() {
    Txt("TV CHANNELS", size = 11.sp, color = C.muted, weight = FontWeight.Bold,
        modifier = Modifier.padding(top = 6.dp, bottom = 4.dp))
}
