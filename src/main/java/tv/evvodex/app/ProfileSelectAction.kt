/*
 * On click, stores the profile's id in lastId and puts the profile in draft with isNew false,
 * marking it as existing.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class ProfileSelectAction(
  private val profile: Profile,
  private val lastId: MutableState<String?>,
  private val draft: MutableState<Profile?>,
  private val isNew: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() { lastId.value = profile.id
      draft.value = profile
      isNew.value = false }
}
