/*
 * Maps a lazy-list index to the content type of that sport name.
 */
package tv.evvodex.app

class SportItemContentType(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
