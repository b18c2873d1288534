package tv.evvodex.app

import androidx.compose.runtime.MutableState

// On a live stream with no error, dialog or menu up, hides the chrome and every panel
// pinned to it; returns whether it did.
internal class ChromeAutoHide(
    private val r: MutableState<PlayReq>,
    private val chrome: MutableState<Boolean>,
    private val rmAsk: MutableState<Chan?>,
    private val menu: MutableState<Boolean>,
    private val layPick: MutableState<Boolean>,
    private val audioDlg: MutableState<Boolean>,
    private val pinned: MutableState<Boolean>,
    private val histOpen: MutableState<Boolean>,
    private val ctlOpen: MutableState<Boolean>,
    private val sets: MutableState<Boolean>,
    private val setOpen: MutableState<Boolean>
) : Function0<Boolean> {
    /**
     * A non-live channel, a playback error, the removal prompt, the menu, the layout picker or the
     * audio dialog each block hiding; false leaves every flag unchanged.
     */
    override fun invoke(): Boolean = if (r.value.live && chrome.value && Player.error.isEmpty() && rmAsk.value == null && !menu.value && !layPick.value && !audioDlg.value) {
        chrome.value = false
        // Pinned is reset too, so chrome shown again later starts unpinned.
        pinned.value = false
        histOpen.value = false
        ctlOpen.value = false
        sets.value = false
        setOpen.value = false
        true
    } else false
}
