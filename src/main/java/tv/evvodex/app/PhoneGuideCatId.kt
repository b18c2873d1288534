package tv.evvodex.app

// Item key of a phone-guide category chip: the category id.
object PhoneGuideCatId : Function1<Cat, Any> {
    /**
     * Lazy list keys must be unique, so category ids must be distinct.
     */
    override operator fun invoke(it: Cat): Any = it.id
}
