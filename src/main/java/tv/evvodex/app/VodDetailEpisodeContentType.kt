package tv.evvodex.app

/** Content-type lambda for the episode list's items(...) call. */
internal class VodDetailEpisodeContentType(
    private val contentType: (Episode) -> Any?,
    private val items: List<Episode>
) : (Int) -> Any? {
    /**
     * Gives contentType the item at this index; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
