/*
 * Turns a per-Cat key function into a lookup by index into items.
 */
package tv.evvodex.app

internal class VodCatItemsKey(
  private val key: (Cat) -> Any,
  private val items: List<Cat>,
) : (Int) -> Any {
  override fun invoke(p1: Int): Any =
    key(items[p1])
}
