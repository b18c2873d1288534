/*
 * Handles channel changes in the player. tune builds a new PlayReq for a channel, stores it in the
 * screen state and Nav.play, then starts Player. zap steps through the current zap-list, and
 * flashBack returns to a given earlier channel; both do this by calling tune. leave closes the
 * player and may save the request for resuming. The private helpers only read or write a
 * MutableState's value, while chrome, pinned and touch are passed through to tune, which updates
 * them on each completed tune.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

// Player screen helpers: state accessors, tuning to a channel and zapping between channels.
private fun getReq(t: MutableState<PlayReq>): PlayReq = t.value

private fun getFlag6(t: MutableState<Boolean>): Boolean = t.value

private fun getFlag9(t: MutableState<Boolean>): Boolean = t.value

internal fun flashBack(
    ch: Chan?,
    req: MutableState<PlayReq>,
    chrome: MutableState<Boolean>,
    pinned: MutableState<Boolean>,
    touch: MutableState<Int>,
) {
    // A null channel means there is nothing to go back to, so only a toast is set and no state
    // changes.
    if (ch != null) tune(req, chrome, pinned, touch, ch) else Nav.toast = "No previous channel yet"
}

private fun setPinned(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun getFlag12(t: MutableState<Boolean>): Boolean = t.value

private fun setMenuOpen(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun getTouches(t: MutableState<Int>): Int = t.value

private fun setTouches(t: MutableState<Int>, v: Int) {
    t.value = v
}

private fun getTime18(t: MutableState<Long>): Long = t.value

private fun setTime19(t: MutableState<Long>, v: Long) {
    t.value = v
}

private fun getFlag21(t: MutableState<Boolean>): Boolean = t.value

private fun setFlag22(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun getFlag24(t: MutableState<Boolean>): Boolean = t.value

private fun setFlag25(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun getFlag30(t: MutableState<Boolean>): Boolean = t.value

private fun setFlag31(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun getFlag33(t: MutableState<Boolean>): Boolean = t.value

private fun setFlag34(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun getFlag36(t: MutableState<Boolean>): Boolean = t.value

private fun setFlag37(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun getFlag40(t: MutableState<Boolean>): Boolean = t.value

private fun setFlag41(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun getFlag43(t: MutableState<Boolean>): Boolean = t.value

private fun setFlag44(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun getFlag46(t: MutableState<Boolean>): Boolean = t.value

private fun setFlag47(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun getFlag49(t: MutableState<Boolean>): Boolean = t.value

private fun setFlag50(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun getTime52(t: MutableState<Long>): Long = t.value

private fun setTime53(t: MutableState<Long>, v: Long) {
    t.value = v
}

private fun getCount55(t: MutableState<Int>): Int = t.value

private fun setCount56(t: MutableState<Int>, v: Int) {
    t.value = v
}

private fun getFlag58(t: MutableState<Boolean>): Boolean = t.value

private fun setFlag59(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun getChan61(t: MutableState<Chan?>): Chan? = t.value

private fun setChan62(t: MutableState<Chan?>, v: Chan?) {
    t.value = v
}

private fun getCount64(t: MutableState<Int>): Int = t.value

private fun setCount65(t: MutableState<Int>, v: Int) {
    t.value = v
}

private fun setChrome(t: MutableState<Boolean>, v: Boolean) {
    t.value = v
}

private fun setReq(t: MutableState<PlayReq>, v: PlayReq) {
    t.value = v
}

private fun getTime75(t: MutableState<Long>): Long = t.value

private fun setTime76(t: MutableState<Long>, v: Long) {
    t.value = v
}

private fun getTime78(t: MutableState<Long>): Long = t.value

private fun setTime79(t: MutableState<Long>, v: Long) {
    t.value = v
}

/** Closes the player; for request code 4 it remembers the playing request, tab and detail
 *  so playback can be resumed later. */
internal fun leave(menu: MutableState<Boolean>, r: MutableState<PlayReq>, requestCode: Int?) {
    setMenuOpen(menu, false)
    // The request, tab and detail are read before Nav.closePlayer runs, so the saved resume values
    // are those in effect while the player was open.
    val cur = getReq(r)
    val (rt, rd) = Nav.tab to Nav.detail
    Nav.closePlayer(requestCode)
    // Any other request code, or null, only closes the player and saves nothing.
    when (requestCode) {
        4 -> {
            Nav.resumeReq = cur
            Nav.resumeTab = rt; Nav.resumeDetail = rd
        }
    }
}

internal fun zap(
    r: MutableState<PlayReq>,
    chrome: MutableState<Boolean>,
    pinned: MutableState<Boolean>,
    touch: MutableState<Int>,
    dir: Int,
) {
    // An empty zap-list has no neighbour, and returning here also keeps the modulo below from
    // dividing by zero.
    if (getReq(r).chans.isEmpty()) return
    // When the session plays from a list other than the active one, parental locks are not
    // checked, which matches the rule in tune.
    val gated = getReq(r).xt != null && getReq(r).xt?.key != Repo.xtLive?.key
    var idx = getReq(r).index
    // The loop makes at most one full lap, moving one place in dir per step and tuning the first
    // channel that may play. If every channel is locked, nothing happens.
    repeat(getReq(r).chans.size) {
        // Adding size keeps the result non-negative for a step back. With 5 channels at index 0
        // and dir -1, (5 + -1) % 5 = 4. At index 4 with dir 1, (5 + 5) % 5 = 0.
        idx = (getReq(r).chans.size + (idx + dir)) % getReq(r).chans.size
        if (gated || !Parental.chanLocked(getReq(r).chans[idx])) return tune(
            r,
            chrome,
            pinned,
            touch,
            getReq(r).chans[idx],
            getReq(r).xt,
        )
    }
}

internal fun tune(
    r: MutableState<PlayReq>,
    chrome: MutableState<Boolean>,
    pinned: MutableState<Boolean>,
    touch: MutableState<Int>,
    ch: Chan,
    overXt: Xtream? = null,
) {
    // While Vpn.blocked() is true the call ends here, before any PIN prompt.
    if (Vpn.blocked()) return
    // A locked channel asks for the PIN first, unless it comes from a list other than the active one.
    if (Parental.chanLocked(ch) && (overXt == null || overXt.key == Repo.xtLive?.key))
        // The PIN prompt is given a retry of this same call with the same arguments.
        return Parental.ask { tune(r, chrome, pinned, touch, ch, overXt) }
    // The list to play from: the given one, else the session's, else the active one.
    val xt = overXt ?: getReq(r).xt ?: Repo.xtLive ?: return
    val isActive = xt.key == Repo.xtLive?.key
    // Keep the session's zap-list when it holds the channel; else the channels of xt's list,
    // or just this channel when that list is empty.
    val sameSession = (getReq(r).xt?.key ?: Repo.xtLive?.key) == xt.key
    val zap = if (sameSession && getReq(r).chans.indexOfFirst { it.id == ch.id } >= 0) getReq(r).chans
        else if (isActive) Repo.channels
        else (Multi.lists[xt.key].orEmpty())
    // A non-empty list that lacks the channel is still used, and index then falls to 0 below. Only
    // an empty list is replaced by the single channel.
    val list = if (zap.indexOfFirst { it.id == ch.id } >= 0) zap else zap.ifEmpty { listOf(ch) }
    val idx = list.indexOfFirst { it.id == ch.id }.coerceAtLeast(0)
    // urls holds the stream in Store.liveFormat first and the other format second: "ts" gives ts
    // then m3u8, and "m3u8" gives m3u8 then ts. xt is stored as null for the active list, so later
    // calls fall back to Repo.xtLive. Subtitle, shift and liveUrls are reset for the new channel.
    val cur = getReq(r).copy(
        title = ch.name,
        urls = listOf(xt.liveUrl(ch.id, Store.liveFormat), xt.liveUrl(ch.id, if (Store.liveFormat == "m3u8") "ts" else "m3u8")),
        chans = list, index = idx, subtitle = "", shift = 0L, liveUrls = emptyList(), xt = if (isActive) null else xt,
    )
    // The new request is written to screen state and Nav.play before Player.start receives it.
    setReq(r, cur)
    Nav.play = cur
    Player.start(cur)
    // History only for channels of the active playlist.
    if (isActive) { addHistory("live", ch.id); Store.setLastLive(ch.id); Nav.liveId = ch.id }
    setChrome(chrome, true)
    setPinned(pinned, false)
    // The count goes up once per tune that gets this far; early returns and PIN prompts leave it
    // unchanged.
    setTouches(touch, getTouches(touch) + 1)
}
