/*
 * Maps a lazy-list index to the key computed for that sport name.
 */
package tv.evvodex.app

class SportItemKey(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
