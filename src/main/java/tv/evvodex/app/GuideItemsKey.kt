/*
 * Lazy-list key function mapping an index to key(index, items[index]).
 */
package tv.evvodex.app

internal class GuideItemsKey(private val key: (left: Int, item: Chan) -> Any, private val items: List<Chan>) : (Int) -> Any { override fun invoke(left: Int): Any = key.invoke(left, items[left]) }
