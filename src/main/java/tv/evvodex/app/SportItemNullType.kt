package tv.evvodex.app

object SportItemNullType : (Any?) -> Nothing? {
    /**
     * Null content type for every item, so all sport chips share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
