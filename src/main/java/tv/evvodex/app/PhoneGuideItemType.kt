package tv.evvodex.app

/**
 * Reports null as the content type for every index.
 */
class PhoneGuideItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
