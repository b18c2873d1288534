package tv.evvodex.app

/** Returns null for any item. */
object SportsItemNullType : Function1<Any?, Nothing?> {
  /**
   * Ignores the item; the result is always null for any input.
   */
  override operator fun invoke(item: Any?): Nothing? = null
}
