/*
 * Plays the held channel and passes the full Repo.channels list along with it.
 */
package tv.evvodex.app

internal class PlayChannelAction(private val chan: Chan) : () -> Unit {
    override fun invoke() { playChannel(Repo.channels, chan) }
}
