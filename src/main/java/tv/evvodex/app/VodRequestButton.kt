package tv.evvodex.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VodRequestButton(
    private val shown: List<Item>,
    private val queryDelegate: MutableState<String>,
    private val missingDelegate: MutableState<Trend?>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        Row(Modifier.padding(horizontal = 18.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The query is cut to 40 characters with no results and to 32 when the longer "Not here?"
            // lead is used.
            val label = if (shown.isEmpty()) queryDelegate.value.trim().take(40)
                        else queryDelegate.value.trim().take(32)
            val lead = if (shown.isEmpty()) "Request \u201c" else "Not here? Request \u201c"
            // Remembered without keys. The action reads the query when clicked, not when built.
            val action = remember { VodRequestAction(queryDelegate, missingDelegate) }
            // Enabled with titles shown too: the one wanted may not be among them.
            Btn("$lead$label\u201d", action, icon = Ic.send)
        }
    }
}
