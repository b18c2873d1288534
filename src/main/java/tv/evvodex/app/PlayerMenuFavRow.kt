/*
 * Builds the favorite toggle row, whose label and subtitle follow whether Repo reports the current
 * channel as a favorite when composed; pressing calls onFav.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

fun PlayerMenuFavRow(cur: Chan, onFav: () -> Unit): @Composable (Modifier) -> Unit = { m ->
    val fav = Repo.isFav(cur.id)
    DBtn(
        if (fav) "Remove Favorite" else "Add to Favorites",
        if (fav) "\u2605 In your Favorites" else "Star this channel",
        Ic.star,
        { onFav() },
        m
    )
}
