/*
 * Adds one lazy item per show, keyed by ShowKey and given a null content type, and draws each
 * through ShowItemContent.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp

internal class ShowRowBuilder(private val shows: List<Show>, private val pw: Dp) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        p1.items(shows.size, ShowItemKeyMapper(ShowKey, shows), ShowItemTypeMapper(NoShowItemType, shows), { i -> ShowItemContent(shows, pw)(this, i) })
    }
}
