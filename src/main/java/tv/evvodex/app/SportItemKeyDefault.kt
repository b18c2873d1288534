package tv.evvodex.app

object SportItemKeyDefault : (Any?) -> Nothing? {
    /**
     * Null key for every item makes the lazy list key items by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
