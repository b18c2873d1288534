/*
 * Click handler that passes its stored movie to openMovie each time it runs.
 */
package tv.evvodex.app

internal class OpenMovieAction(private val vod: Vod) : () -> Unit {
    override fun invoke() { openMovie(vod) }
}
