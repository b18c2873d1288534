package tv.evvodex.app

/** Describes how many episodes of a season are already in the library, and of how many when TMDB lists more. */
internal class MissingEpisodesHaveLabel(
    private val libBy: Map<Int, Set<Int>>,
    private val total: (Int) -> Int,
) : (Int) -> CharSequence {
    override fun invoke(v: Int): CharSequence {
        // This throws if season v has no entry in libBy, so callers may only pass seasons that the
        // map contains.
        val have = libBy[v]!!.size
        val total = this.total(v)
        // For example, 4 held of 10 listed gives "S2 (4 of 10)", and 10 of 10 gives "S2 (10)".
        return if (total > have) "S$v ($have of $total)" else "S$v ($have)"
    }
}
