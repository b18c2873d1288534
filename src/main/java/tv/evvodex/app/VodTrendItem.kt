/*
 * Renders one trending entry as a Poster and checks it against Repo's movies or shows, depending
 * on movies. Selecting the poster stores the entry in hiState, and clicking it calls openTrend.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class VodTrendItem(
  private val items: List<Trend>,
  private val movies: Boolean,
  private val hiState: MutableState<Any?>,
  private val ck: String,
  private val missingState: MutableState<Trend?>,
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    val t = items[index]
    val matched = (if (movies) Repo.matchMovie(t) else Repo.matchShow(t)) != null
    val icon = if (movies) Repo.matchMovie(t)?.icon else Repo.matchShow(t)?.icon
    // A blank trend poster falls back to the matched item's icon, or to an empty string. The size
    // is 128.dp when Env.tv is set and 104.dp otherwise.
    Poster(
      t.title,
      t.poster.let { if (it.isBlank()) icon ?: "" else it },
      t.rating,
      if (Env.tv) 128.dp else 104.dp,
      t.rank,
      matched,
      !matched,
      onSelect = { hiState.value = t },
    ) {
      openTrend(movies, ck, missingState, t)
    }
  }
}
