/*
 * Renders one channel row in a lazy list. It looks up the channel by index, builds a remembered
 * play action for it, and draws the row inside a focusable rounded panel.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope

class ChanItem(private val items: List<Chan>) {
    @Composable
    operator fun invoke(item: LazyItemScope, i: Int) {
        // The index must be within the list, or the lookup throws.
        val c = items[i]
        // Keyed on the channel, so the action is rebuilt only when a different channel lands at
        // this index.
        val onClick = remember(c) { PlayChannelAction(c) }
        FocusBox(
            Modifier.fillMaxWidth().padding(vertical = 2.dp),
            RoundedCornerShape(12),
            onClick,
            containerColor = ThemeColors.panel,
        ) { f ->
            ChannelRowContent(c)(this, f)
        }
    }
}
