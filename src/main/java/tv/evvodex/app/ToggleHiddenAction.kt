/*
 * Flips cat's hidden flag in secState's section, using the isHid value captured at construction.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class ToggleHiddenAction(private val cat: Cat, private val isHid: Boolean, private val secState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        CatPrefs.setHidden(secOf(secState), cat.id, !isHid)
    }
}
