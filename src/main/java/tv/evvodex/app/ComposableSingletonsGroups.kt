/*
 * Holds the parental-rules section's content as stored lambdas: a header, four option rows bound
 * to Parental settings, and a closing note. Each row works on a remembered state copy seeded from
 * Parental. The stay-unlocked and settings-lock changes run only inside Parental.confirm's lambda.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$GroupsKt` {
  internal val rulesHeader: @Composable () -> Unit = {
      GroupsHeader()
      Unit
    }

  /**
   * remember reads Parental only on first composition, so later changes made elsewhere don't reach
   * these states until this block re-enters the composition.
   */
  internal val rules: @Composable ColumnScope.() -> Unit = {
      val autoLock = remember { mutableStateOf(Parental.auto) }
      val hideMode = remember { mutableStateOf(Parental.hideMode) }
      val mins = remember { mutableStateOf((Parental.mins).toString()) }
      val lockSettings = remember { mutableStateOf(Parental.lockSettings) }
      Opt(
        "Lock adult groups automatically",
        "Groups named XXX, Adult, 18+, Porn and similar are locked as soon as a PIN exists. Turn one off in Playlist groups if it was caught by mistake."
      ) {
        AutoToggle(autoLock)
        Unit
      }
      Opt(
        "Locked groups",
        (if (hideMode.value) "Hidden completely until you enter the PIN here in Settings (Unlock button above)." else "Shown with a padlock; the PIN is asked when opening them.")
      ) {
        // The description above is recomputed from hideMode on each recomposition, so flipping the
        // segment also swaps its text.
        HideModeSegment(hideMode)
        Unit
      }
      Opt(
        "Stay unlocked for",
        "After the right PIN, every locked group opens for this long. Locked channels that are playing stop when the time is up."
      ) {
        // Keys are minutes as text, matching mins, which holds Parental.mins as a string; "-1" is
        // the key for the until-closed choice.
        val options = listOf<Pair<String, String>>(
          "5" to "5 min",
          "15" to "15 min",
          "60" to "1 h",
          "-1" to "Until I close the app"
        )
        val s = mins.value
        Seg(
          options,
          s,
          { it ->
            Parental.confirm { minsAction(mins)(it) }
            Unit
          }
        )
        Unit
      }
      Opt(
        "Protect Settings with the PIN",
        "Settings (including Sign out and these rules) asks for the PIN first.",
        true
      ) {
        Toggle(
          lockSettings.value,
          { it ->
            Parental.confirm {
              // Local state and Parental.lockSettings are set together inside the confirm lambda,
              // so the toggle moves only when that lambda runs and stays in step with the stored
              // value.
              lockSettings.value = it
              Parental.lockSettings = it
              Unit
            }
            Unit
          }
        )
        Unit
      }
      Unit
    }

  internal val rulesNote: @Composable ColumnScope.() -> Unit = {
      Txt("Locked groups are also kept out of Search, Recently Viewed, All channels, Favorites, Sports and multiview while they are locked, and channel up/down skips them. Forgot the PIN? Choose “Forgot PIN?” on the PIN screen: you sign out, then sign back in with your account code, and the PIN is removed.", 11.sp, ThemeColors.muted, lineHeight = 16.sp)
      Unit
    }
}
