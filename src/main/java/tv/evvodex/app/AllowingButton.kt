/*
 * Shows a Choose button whose press sets the shared allowing state to true.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AllowingButton(allowing: MutableState<Boolean>) {
    Btn("Choose", { allowing.value = true }, null, false, Ic.grid)
}
