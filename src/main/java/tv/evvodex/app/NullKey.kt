package tv.evvodex.app

// Default content type for list items: none.
object NullKey : (Any?) -> Any? {
    /**
     * Gives every item null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? { return null }
}
