/*
 * Renders the body of an edit dialog as a composable column lambda: a title, then a row holding a
 * text field and an OK button, then a hint line. The typed text lives in the shared state t, which
 * the field reads and onChange writes. Pressing Enter in the field and pressing OK both pass the
 * same callbacks, kc and t to editDialogDone.
 */
package tv.evvodex.app

import A0.p_2
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import n0.H0_2
import z0.y_2

private class EditDialogContent(
    private val title: String,
    private val fr: FocusRequester,
    private val kc: H0_2,
    private val onSet: (String) -> Unit,
    private val onClose: (String) -> Unit,
    private val ime: Int,
    private val onGo: (() -> Unit)?,
    private val caps: Boolean,
    private val kb: Int,
    private val t: MutableState<String>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(col: ColumnScope) {
        Txt(
            title,
            14.sp,
            ThemeColors.muted,
            y_2.A_3,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed on caps, so the filtering turns on or off when caps changes. With caps set,
            // "ab c-1x" becomes "ABC-1X", and longer input is cut to its first 22 characters;
            // otherwise the text is stored unchanged.
            val onChange = remember(caps) {
                { value: String ->
                    val v = if (caps) {
                        value.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() || it == '-' }.take(22)
                    } else value
                    t.value = v
                }
            }
            // weight(1f) makes the field fill the row width the button leaves free, and fr is
            // attached to this container around the field.
            Box(
                modifier = Modifier.weight(1f).focusRequester(fr),
            ) {
                // The done action has the same remember keys and arguments as the OK button's, so
                // Enter and OK run editDialogDone the same way.
                Field(
                    t.value,
                    onChange,
                    title,
                    if (p_2.a(ime, 2)) 2 else 7,
                    caps,
                    false,
                    kb,
                    remember(kc, onSet, onClose, ime, onGo) {
                        { editDialogDone(onSet, onClose, ime, onGo, kc, t) }
                    },
                )
            }
            Spacer(Modifier.width(10.dp))
            BtnGo(
                "OK",
                remember(kc, onSet, onClose, ime, onGo) {
                    { editDialogDone(onSet, onClose, ime, onGo, kc, t) }
                },
                icon = Ic.check,
            )
        }
        Spacer(Modifier.height(6.dp))
        Txt(
            "Press Enter on the keyboard when done. Back cancels.",
            11.sp,
            ThemeColors.muted,
        )
    }
}
