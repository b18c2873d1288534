/*
 * Locks cat in the section read from secState, then sets a toast quoting the category name.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class SetPinAction(private val cat: Cat, private val secState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        CatPrefs.setLocked(secOf(secState), cat.id, true)
        Nav.toast = "PIN set. \u201c" + cat.name + "\u201d is locked."
    }
}
