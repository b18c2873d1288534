/*
 * Turns a per-movie key function into the index-based key function lazy items take.
 */
package tv.evvodex.app

internal class MovieItemKeyMapper(private val key: (Vod) -> Any, private val items: List<Vod>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
