package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp

internal class ShowRowBuilder(private val shows: List<Show>, private val pw: Dp) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        // ShowKey is an object, so this check always chooses ShowItemKeyMapper. Keys are therefore
        // "s"+id.
        p1.items(shows.size, if (ShowKey !== null) ShowItemKeyMapper(ShowKey, shows) else null, ShowItemTypeMapper(NoShowItemKey, shows), { i -> ShowItemContent(shows, pw)(this, i) })
    }
}
