/*
 * Shows the button that opens and closes the inbox, labelled Hide while it is open; remember keeps
 * one MessagesInboxToggle across recompositions.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable internal fun InboxButton(showInbox: MutableState<Boolean>) {
  Btn(if (showInbox.value) "Hide" else "Open inbox", remember { MessagesInboxToggle(showInbox) }, primary = false)
}
