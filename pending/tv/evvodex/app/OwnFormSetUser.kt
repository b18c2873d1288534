package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class OwnFormSetUser(
    private val oUser: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * Each edited value is forwarded to setOwnUser, and only the state holder is kept.
     */
    override fun invoke(it: String) {
        setOwnUser(oUser, it)
    }
}
