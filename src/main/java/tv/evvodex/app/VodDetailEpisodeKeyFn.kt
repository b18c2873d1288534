package tv.evvodex.app

/** Key lambda for the episode list's items(...) call. */
internal class VodDetailEpisodeKeyFn(
    private val key: (Episode) -> Any,
    private val items: List<Episode>
) : (Int) -> Any {
    /**
     * Gives key the item at this index; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
