/*
 * Flips inbox visibility and marks all notices read only when the flip opens the inbox.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class MessagesInboxToggle(private val showInbox: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    showInbox.value = !showInbox.value
    if (showInbox.value) Notices.markAllRead()
  }
}
