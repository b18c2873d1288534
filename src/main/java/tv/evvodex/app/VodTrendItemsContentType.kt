/*
 * Turns a per-Trend content-type function into a lookup by index into items.
 */
package tv.evvodex.app

private class VodTrendItemsContentType(
  private val contentType: (Trend) -> Any?,
  private val items: List<Trend>,
) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? =
    contentType(items[p1])
}
