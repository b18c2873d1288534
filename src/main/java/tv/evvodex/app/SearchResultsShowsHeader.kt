package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow

/**
 * Renders the "SHOWS" label with a horizontal row of all shows.
 */
class SearchResultsShowsHeader(private val shows: List<Show>, private val pw: Dp) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The label is drawn even when shows is empty; the row below then has no items.
            Txt(
                "SHOWS",
                11.sp,
                ThemeColors.muted,
                FontWeight.Bold,
                Modifier.padding(top = 14.dp, bottom = 6.dp),
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keys are "s" + show id, so ids must be unique in the list: Compose rejects duplicate
                // keys and uses them to keep per-item state as the list changes.
                ShowRowBuilder(shows, pw)(this)
            }
        }
    }
}
