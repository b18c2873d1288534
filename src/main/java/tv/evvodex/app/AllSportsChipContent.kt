package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AllSportsChipContent(private val sport: MutableState<String>) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // Selected exactly when no sport is set, i.e. after ClearSportAction or this chip's own
        // click.
        Chip("All sports", sport.value == "", onClick = { sport.value = "" })
    }
}
