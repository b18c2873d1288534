package tv.evvodex.app

import androidx.compose.runtime.MutableState

/** Sets the all flag. */
private class ClearAllAction(val all: MutableState<Boolean>) : () -> Unit {
    /**
     * Only ever sets true; nothing here resets the flag.
     */
    override fun invoke() { all.value = true }
}
