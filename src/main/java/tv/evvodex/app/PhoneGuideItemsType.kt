package tv.evvodex.app

// Maps an item index of the phone-guide `items(...)` call to its content type.
class PhoneGuideItemsType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    /**
     * i must be below items.size, or the list lookup throws.
     */
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
