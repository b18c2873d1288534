/*
 * Maps a lazy-list index to the content type of that day item.
 */
package tv.evvodex.app

class DayItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
