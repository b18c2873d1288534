package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class OwnFormSetServer(
    private val oSrv: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * Each edited value is forwarded to setOwnServer, and only the state holder is kept.
     */
    override fun invoke(it: String) {
        setOwnServer(oSrv, it)
    }
}
