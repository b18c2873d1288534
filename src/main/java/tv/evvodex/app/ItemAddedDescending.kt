/*
 * Orders items newest first by their added value, read from MItem.v or SItem.s.
 */
package tv.evvodex.app

internal class ItemAddedDescending : Comparator<Item> {
  override fun compare(o1: Item, o2: Item): Int {
    val a = (o2 as? MItem)?.v?.added ?: (o2 as SItem).s.added
    val b = (o1 as? MItem)?.v?.added ?: (o1 as SItem).s.added
    return compareValues(a, b)
  }
}
