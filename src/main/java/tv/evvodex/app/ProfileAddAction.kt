/*
 * Button callback that passes its draft and isNew states on to startNew when invoked.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

/**
 * Opens the new-profile form.
 */
internal class ProfileAddAction(
  private val draft: MutableState<Profile?>,
  private val isNew: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() { startNew(draft, isNew) }
}
