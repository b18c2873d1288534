/*
 * Flips cat's locked flag in secState's section, using the locked value captured at construction.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class ToggleLockedAction(private val cat: Cat, private val locked: Boolean, private val secState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        CatPrefs.setLocked(secOf(secState), cat.id, !locked)
    }
}
