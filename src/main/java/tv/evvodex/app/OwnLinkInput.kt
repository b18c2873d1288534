/*
 * Copies typed link text into oLink unchanged, with no filtering.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class OwnLinkInput(
    private val oLink: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(v: String) {
        oLink.value = v
    }
}
