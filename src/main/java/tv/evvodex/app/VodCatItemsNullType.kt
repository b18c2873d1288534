/*
 * Function object that ignores its argument and always returns null.
 */
package tv.evvodex.app

internal object VodCatItemsNullType : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? =
    null
}
