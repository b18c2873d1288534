/*
 * Key listener for one channel row. It forwards each key event to tvGuideRowKey, together with the
 * row's channel and the shared guide and category state. It returns that function's Boolean, which
 * tells Compose whether the event was consumed.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope

internal class TvGuideKeyHandler(
    private val c: Chan,
    private val list: List<Chan>,
    private val key: LongArray,
    private val jump: MutableState<Boolean>,
    private val curT: MutableState<Long>,
    private val viewStart: MutableState<Long>,
    private val scope: CoroutineScope,
    private val catKeys: List<String>,
    private val catLs: LazyListState,
    private val cat: MutableState<String>,
) : Lambda<Boolean>(1), (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        return tvGuideRowKey(list, key, jump, curT, viewStart, scope, catKeys, catLs, cat, c, it)
    }
}
