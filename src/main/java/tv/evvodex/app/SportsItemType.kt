package tv.evvodex.app

/** Maps a list index to the content type of the event at that index. */
class SportsItemType(
  private val contentType: (SportEv) -> Any?,
  private val events: List<SportEv>,
) : Function1<Int, Any?> {
  /**
   * A null from contentType passes through; the index must be within events.
   */
  override operator fun invoke(it: Int): Any? = contentType(events[it])
}
