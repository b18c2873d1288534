/*
 * Key function that yields null for every item passed to it.
 */
package tv.evvodex.app

object DayItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
