package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class PlayerHistChipLeave(
    private val touchDelegate: MutableState<Int>,
    private val menuDelegate: MutableState<Boolean>,
    private val rDelegate: MutableState<PlayReq>,
) : Function0<Unit> {
    override fun invoke() {
      // Counts the tap as touch activity before leaving with 0.
      touchDelegate.value = touchDelegate.value + 1
      leave(menuDelegate, rDelegate, 0)
    }
}
