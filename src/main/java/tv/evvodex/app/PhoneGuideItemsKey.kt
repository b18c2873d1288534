package tv.evvodex.app

// Maps an item index of the phone-guide `items(...)` call to its key.
class PhoneGuideItemsKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    /**
     * i must be a valid index into items, or the list lookup throws.
     */
    override operator fun invoke(i: Int): Any? = key(items[i])
}
