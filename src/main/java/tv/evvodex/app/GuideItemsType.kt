/*
 * Returns null as content type, after items[left] bounds-checks the index.
 */
package tv.evvodex.app

internal class GuideItemsType(private val items: List<Chan>) : (Int) -> Any? { override fun invoke(left: Int): Any? { items[left]; return null } }
