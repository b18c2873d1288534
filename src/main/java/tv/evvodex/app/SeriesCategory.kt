/*
 * Maps a series show to its category, so it can be passed as a function value.
 */
package tv.evvodex.app

internal object SeriesCategory : (Show) -> String {
    override fun invoke(s: Show) = s.cat
}
