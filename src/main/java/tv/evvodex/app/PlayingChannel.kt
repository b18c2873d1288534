package tv.evvodex.app

/** The live channel the player holds (full screen or in the Home preview), or null. */
fun playingChannel(): Chan? {
    val r = Player.current ?: return null
    return if (r.live) r.chans.getOrNull(r.index) else null
}
