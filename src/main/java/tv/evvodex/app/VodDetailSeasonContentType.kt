package tv.evvodex.app

/** Season content-type lambda for the LazyRow of seasons. */
internal class VodDetailSeasonContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps a row index to its season and passes that to contentType; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
