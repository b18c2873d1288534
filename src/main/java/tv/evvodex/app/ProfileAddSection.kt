/*
 * Shows profile buttons: add (or a Premium-locked add when Profiles.can("profiles") is false)
 * while under Profiles.MAX, and switch once more than one profile exists.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ProfileAddSection(
  private val draft: MutableState<Profile?>,
  private val isNew: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    if (Profiles.defs.size < Profiles.MAX) {
      if (Profiles.can("profiles")) {
        // remember keeps one action instance across recompositions, bound to the draft and isNew
        // given first.
        Btn("Add another profile", remember { ProfileAddAction(draft, isNew) }, icon = Ic.add)
      } else {
        Btn("Add another profile — Premium", ProfilesPremiumAction, primary = false, icon = Ic.lock)
      }
    }
    if (Profiles.defs.size > 1) {
      Btn("Switch profile", ProfilesSwitchAction, primary = false, icon = Ic.eye)
    }
  }
}
