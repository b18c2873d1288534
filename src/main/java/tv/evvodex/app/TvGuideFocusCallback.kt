/*
 * Focus callback for one channel row. It marks that channel as focused, then posts a focus request
 * pairing the channel with the received float.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class TvGuideFocusCallback(
    private val c: Chan,
    private val focused: MutableState<Chan?>,
    private val focReq: MutableState<Pair<Chan, Float>?>,
) : Lambda<Unit>(1), (Float) -> Unit {
    override fun invoke(f: Float) {
        focused.value = c
        focReq.value = Pair(c, f)
    }
}
