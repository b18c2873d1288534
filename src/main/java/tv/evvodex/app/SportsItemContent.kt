/*
 * Draws the card for one list index from that index's event and a SportEventPick built from the
 * event and the shared pick state.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Renders the event card for one list index. */
class SportsItemContent(
  private val events: List<SportEv>,
  private val pick: MutableState<SportEv?>,
) {
  @Composable
  operator fun invoke(
    item: LazyItemScope,
    index: Int,
  ) {
    // Indexes directly, so index must lie within events or this throws.
    val ev = events[index]
    EventCard(ev, SportEventPick(ev, pick))
  }
}
