package tv.evvodex.app

// Content type per item: the item is looked up, but no type is assigned.
class IndexedItemType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An out-of-range index still throws here, before null is returned.
        items[i]; return null
    }
}
