package tv.evvodex.app

// Default content type of the phone-guide `items(...)` call (always null).
object PhoneGuideItemsNoType : Function1<Any?, Void?> {
    /**
     * Returning null gives every item the same content type.
     */
    override operator fun invoke(it: Any?): Void? = null
}
