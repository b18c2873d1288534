/*
 * Launches a coroutine in the given scope that centres catLs on the selected category, then
 * requests focus on Nav.catsFr.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class VodCatSelectAction(
  private val scope: CoroutineScope,
  private val movies: Boolean,
  private val catLs: LazyListState,
  private val qNow: MutableState<String>,
  private val catSel: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    // Scrolls the category row to the selected category, then focuses the row.
    scope.launch {
      runCatching {
        val sh = !qNow.value.isBlank()
        // The index is 1 when the query is non-blank; recent, my, hist and all take 0–3, and other
        // categories take 5 plus their visible position. For example, the third visible category
        // with a query gives 1+5+2=8.
        centre(
          catLs,
          (if (sh) 1 else 0) +
            (
              when (catSel.value) {
                "recent" -> 0
                "my" -> 1
                "hist" -> 2
                "all" -> 3
                else -> 5 + CatPrefs.visible(if (movies) "vod" else "series")
                  .indexOfFirst { c -> c.id == catSel.value }
                  .let { pos -> if (pos < 0) 0 else pos }
              }
            ),
          false,
        )
      }
      // Waits 60 ms between scrolling and focusing. Because of runCatching, a failure while
      // centring still lets the focus request run.
      delay(60)
      runCatching { Nav.catsFr.requestFocus() }
    }
  }
}
