/*
 * Maps index i to key(i, items[i]); an index outside items throws.
 */
package tv.evvodex.app

class IndexedItemKey(private val key: (Int, String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
