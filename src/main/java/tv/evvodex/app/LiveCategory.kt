/*
 * Maps a live channel to its category, so it can be passed as a function value.
 */
package tv.evvodex.app

internal object LiveCategory : (Chan) -> String {
    override fun invoke(c: Chan) = c.cat
}
