package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class OwnFormSetPass(
    private val oPass: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * Each edited value is forwarded to setOwnPass, and only the state holder is kept.
     */
    override fun invoke(it: String) {
        setOwnPass(oPass, it)
    }
}
