package tv.evvodex.app

// Maps a list index to the content type of the item at that index.
class ItemContentTypeMapper(private val contentType: (Any?) -> Any?, private val items: List<Chan>) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or the lookup throws.
     */
    override operator fun invoke(i: Int): Any? { return contentType(items[i]) }
}
