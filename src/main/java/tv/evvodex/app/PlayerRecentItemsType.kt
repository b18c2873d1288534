package tv.evvodex.app

class PlayerRecentItemsType(items: List<Chan>) : Function1<Int, Any?> {
    private val items: List<Chan> = items

    // Items carry no content type
    override fun invoke(i: Int): Any? {
      // The get still rejects an out-of-range i. A null type puts every item in one type.
      items.get(i)
      return null
    }
}
