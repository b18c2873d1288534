/*
 * Index-only key lookup: fetches items[i] and passes both to key; an out-of-range index throws.
 */
package tv.evvodex.app

class PlayerRecentItemsKey(key: Function2<Int, Chan, Any>, items: List<Chan>) : Function1<Int, Any> {
    private val key: Function2<Int, Chan, Any> = key

    private val items: List<Chan> = items

    override fun invoke(i: Int): Any {
      return key.invoke(i, items.get(i))
    }
}
