/*
 * Wraps one movie as a no-argument click callback that opens it.
 */
package tv.evvodex.app

internal class MovieOpener(private val vod: Vod) : () -> Unit {
    override operator fun invoke() {
        openMovie(vod)
    }
}
