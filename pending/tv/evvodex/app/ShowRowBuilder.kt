package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListScope

internal class ShowRowBuilder(private val shows: List<Show>, private val pw: Float) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        // ShowKey is an object, so this check always chooses ShowItemKeyMapper. Keys are therefore
        // "s"+id.
        p1.items(shows.size, if (ShowKey !== null) ShowItemKeyMapper(ShowKey, shows) else null, ShowItemTypeMapper(NoShowItemKey, shows), N.b_2(-632812321, ShowItemContent(shows, pw), true))
    }
}
