package tv.evvodex.app

internal class ItemAddedDescending<T> : Comparator<Item> {
  override fun compare(o1: Item, o2: Item): Int {
    // Arguments are swapped for newest-first order by added; non-MItem items must be SItem.
    val a = o2.let { it as? MItem }?.v?.added ?: o2.let { it as SItem }.s.added
    val b = o1.let { it as? MItem }?.v?.added ?: o1.let { it as SItem }.s.added
    return compareValues(a, b)
  }
}
