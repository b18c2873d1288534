/*
 * Clears Nav.lastAsk, then plays chan from Repo.channels, or with null sets focusWant and
 * increments focusLive.
 */
package tv.evvodex.app

internal class LastChannelAskJump(private val chan: Chan?) : () -> Unit {
    override fun invoke() {
        val app = Nav
        app.lastAsk = false
        if (chan != null) playChannel(Repo.channels, chan)
        else { app.focusWant = true; app.focusLive = app.focusLive + 1 }
    }
}
