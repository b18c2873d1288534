package tv.evvodex.app

/**
 * Tunes a channel of the active live playlist full screen, zapping within [list]. Blocked while
 * the VPN is required and off; a locked category asks for the PIN first. The stream is offered
 * in the chosen format with the other one as fallback.
 */
fun playChannel(list: List<Chan>, c: Chan) {
    if (Vpn.blocked()) return
    if (Parental.chanLocked(c)) return Parental.ask { playChannel(list, c) }
    val x = Repo.xtLive ?: return
    val chans = if (list.any { it.id == c.id }) list else listOf(c)
    val req = PlayReq(
        title = c.name,
        urls = listOf(x.liveUrl(c.id, Store.liveFormat), x.liveUrl(c.id, if (Store.liveFormat == "m3u8") "ts" else "m3u8")),
        live = true,
        chans = chans,
        index = chans.indexOfFirst { it.id == c.id }.coerceAtLeast(0),
    )
    Nav.play = req
    Player.start(req)
    addHistory("live", c.id); Store.setLastLive(c.id); Nav.liveId = c.id
}

/** Plays the channel last watched on the active playlist, loading its channels if needed. */
internal suspend fun launchLastChannel() {
    val id = Store.lastLive()
    if (id == 0) return
    if (Repo.channels.isEmpty()) runCatching { Repo.loadLive() }
    val c = Repo.channels.firstOrNull { it.id == id } ?: return
    playChannel(Repo.channels, c)
}
