/*
 * Content type function that returns null for any argument it is given.
 */
package tv.evvodex.app

internal object NoShowItemType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
