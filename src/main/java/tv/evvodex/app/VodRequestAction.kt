/*
 * Sets missingDelegate to a Trend built from the trimmed query through requestTitle and yearOf,
 * with every other field zero or empty.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class VodRequestAction(
    private val queryDelegate: MutableState<String>,
    private val missingDelegate: MutableState<Trend?>,
) : () -> Unit {
    override fun invoke() {
        val titleKey = queryDelegate.value.trim()
        missingDelegate.value = Trend(
            0,
            requestTitle(titleKey),
            yearOf(queryDelegate.value.trim()),
            0.0,
            "",
            "",
            "",
        )
    }
}
