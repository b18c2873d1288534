package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class OwnFormSetUser(
    private val oUser: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * Each edited value is stored as is in the state holder.
     */
    override fun invoke(it: String) {
        oUser.value = it
    }
}
