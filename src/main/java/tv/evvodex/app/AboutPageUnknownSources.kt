/*
 * Shows a settings button while ok is false and a check icon once it is true.
 */
package tv.evvodex.app

import android.content.Context
import androidx.compose.runtime.Composable

@Composable internal fun UnknownSourcesRow(ok: Boolean, ctx: Context) {
  if (!ok) {
    Btn("Open settings", AboutPageOpenSettings(ctx), primary = false)
  } else {
    Icon2(Ic.check, C.ok, size = 20)
  }
}
