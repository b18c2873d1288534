package tv.evvodex.app

/**
 * Maps an index to a content type. With NoShowItemType every index yields null.
 */
internal class ShowItemTypeMapper(private val contentType: (Show) -> Any?, private val items: List<Show>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
