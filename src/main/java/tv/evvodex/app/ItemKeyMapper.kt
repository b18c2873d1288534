package tv.evvodex.app

// Maps a list index to the key of the item at that index.
class ItemKeyMapper(private val key: (Any?) -> Any?, private val items: List<Chan>) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or the lookup throws.
     */
    override operator fun invoke(i: Int): Any? { return key(items[i]) }
}
