/*
 * Maps a Vod item to its category, so it can be passed as a function value.
 */
package tv.evvodex.app

internal object VodCategory : (Vod) -> String {
    override fun invoke(v: Vod) = v.cat
}
