/*
 * Turns a per-show key function into the index-based key function lazy items take.
 */
package tv.evvodex.app

internal class ShowItemKeyMapper(private val key: (Show) -> Any, private val items: List<Show>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
