/*
 * Shows a "Start free trial" button that runs PremiumStartTrialAction with the page's coroutine
 * scope and message state.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PremiumStartTrialButton(
    scope: CoroutineScope,
    msg: MutableState<String>
) {
    Btn(
        "Start free trial", PremiumStartTrialAction(
            scope,
            msg
        )
    )
}
