package tv.evvodex.app

/**
 * Maps an index to a content type. With NoMovieItemType every index yields null.
 */
internal class MovieItemTypeMapper(private val contentType: (Vod) -> Any?, private val items: List<Vod>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
