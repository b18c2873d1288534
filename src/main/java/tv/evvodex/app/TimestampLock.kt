/*
 * Returns a callback; only calling it sets ma to v inside lock("kids").
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal fun TimestampLock(v: Int, p: MutableState<Profile>): () -> Unit = {
    lock("kids") {
        p.value = p.value.copy(ma = v)
    }
}
