/*
 * Lays out the body of the search dialog: a title, a query field, then the Search, Clear and
 * Cancel buttons. The query text lives in tState and is shared by the change handler, the submit
 * guard and the Search action, together with lastJumpState. The action objects receive the
 * keyboard controller, view, focus manager and dialog-view state alongside the callbacks.
 */
package tv.evvodex.app

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card body of the search dialog: title, query field, then Search / Clear / Cancel.
@Composable
internal fun ColumnScope.SearchDialogContent(
    hint: String,
    ffr: FocusRequester,
    tState: MutableState<String>,
    lastJumpState: MutableState<Long>,
    onQ: (String) -> Unit,
    onClose: () -> Unit,
    kb: SoftwareKeyboardController?,
    view: View,
    fm: FocusManager,
    dlgViewState: MutableState<View?>,
    goFr: FocusRequester,
    q: String
) {
    Txt(
        hint,
        18.sp,
        C.text,
        FontWeight.SemiBold
    )
    Spacer(Modifier.height(12.dp))
    // The requester sits on the wrapping box, so focus can be directed to the field area from
    // outside.
    Box(Modifier.focusRequester(ffr)) {
        Field(
            tState.value,
            remember {
                // remember keeps one change handler for as long as this content stays composed.
                SearchQueryChanged(
                    tState,
                    lastJumpState
                )
            },
            hint,
            ImeAction.Search,
            false,
            false,
            onSubmit = SearchJumpGuard(
                lastJumpState,
                onQ,
                onClose,
                kb,
                view,
                fm,
                dlgViewState,
                tState
            )
        )
    }
    Spacer(Modifier.height(14.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BtnGo(
            "Search",
            SearchGoAction(onQ, onClose, kb, view, fm, dlgViewState, tState),
            Modifier.focusRequester(
                goFr
            ),
            Ic.search,
        )
        // Clear appears only when the current query q is not blank.
        if (!q.isBlank())
            BtnNo("Clear", SearchClearAction(onQ, onClose, kb, view, fm, dlgViewState))
        BtnNo("Cancel", SearchCloseAction(onClose, kb, view, fm, dlgViewState))
    }
}
