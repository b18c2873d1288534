package tv.evvodex.app

/**
 * Maps an index to key(index, items[index]); an out-of-range index throws.
 */
class PhoneGuideItemKey(private val key: kotlin.jvm.functions.Function2<Int, Any?, Any?>, private val items: List<Any?>) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key(Integer.valueOf(p1), items[p1])
    }
}
