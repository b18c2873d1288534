package tv.evvodex.app

/** Maps a list index to the key of the event at that index. */
class SportsItemKey(
  private val key: (SportEv) -> Any,
  private val events: List<SportEv>,
) : Function1<Int, Any> {
  /**
   * Throws IndexOutOfBoundsException when the index falls outside the events list.
   */
  override operator fun invoke(it: Int): Any = key(events[it])
}
