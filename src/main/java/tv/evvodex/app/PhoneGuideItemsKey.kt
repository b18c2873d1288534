package tv.evvodex.app

// Maps an item index of the phone-guide `items(...)` call to its key.
class PhoneGuideItemsKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {

    /**
     * i must be a valid index into items, or the list lookup throws.
     */
    override operator fun invoke(i: Int): Any = key(items[i])
}
