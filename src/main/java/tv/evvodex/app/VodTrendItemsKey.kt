/*
 * Turns a per-Trend key function into a lookup by index into items.
 */
package tv.evvodex.app

internal class VodTrendItemsKey(
  private val key: (Trend) -> Any,
  private val items: List<Trend>,
) : (Int) -> Any {
  override fun invoke(p1: Int): Any =
    key(items[p1])
}
