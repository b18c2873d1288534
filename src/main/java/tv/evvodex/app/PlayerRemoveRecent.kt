package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class PlayerRemoveRecent(
    private val index: Int,
    private val c: Chan,
    private val touchDelegate: MutableState<Int>,
    private val rmIdxDelegate: MutableState<Int>,
    private val rmAskDelegate: MutableState<Chan?>,
) : Function0<Unit> {
    override fun invoke() {
      touchDelegate.value = touchDelegate.value + 1
      // rmAsk carries the channel for the dialog text. Removal later uses this index.
      rmIdxDelegate.value = index
      rmAskDelegate.value = c
    }
}
