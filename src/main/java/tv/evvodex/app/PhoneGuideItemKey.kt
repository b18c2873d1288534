/*
 * Adapts a per-item key function into an index-only lazy list key.
 */
package tv.evvodex.app

class PhoneGuideItemKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
