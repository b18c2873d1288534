/*
 * Turns a per-Cat content-type function into a lookup by index into items.
 */
package tv.evvodex.app

internal class VodCatItemsContentType(
  private val contentType: (Cat) -> Any?,
  private val items: List<Cat>,
) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? =
    contentType(items[p1])
}
