/*
 * Shows the recording storage warning as small text in the warning colour. The ColumnScope
 * receiver means it can only be called inside a Column. A secondary button that reopens the full
 * warning is added only when Dvr.accepted() returns true.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ColumnScope.DvrWarning() {
    Txt(
        "Recording uses a lot of space and can slow this device down — buffering, a slow guide " +
            "and missing channel pictures when storage is nearly full. Not recommended on devices " +
            "with little storage. Looking after your equipment is your responsibility.",
        size = 12.sp, color = C.warn, weight = FontWeight.Medium,
        lineHeight = 16.sp,
    )
    // Before acceptance only the short text shows, and the spacer keeps 8 dp between the text and
    // the button.
    if (Dvr.accepted()) {
        Spacer(Modifier.height(8.dp))
        Btn("Read the full warning", primary = false) { Dvr.showWarn() }
    }
}
