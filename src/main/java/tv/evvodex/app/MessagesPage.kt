/*
 * Shows the Messages settings card: a banner-duration control and an inbox list that expands on
 * demand. Another screen can open the inbox directly by setting Nav.inboxWant.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Settings → Messages: how long banners stay, and the inbox (opened straight away when Nav.inboxWant asks). */
@Composable
fun MessagesPage() {
    // The duration is held as text and handed to BannerSecsSeg.
    val secs = remember { mutableStateOf(Store.bannerSecs.toString()) }
    val showInbox = remember { mutableStateOf(false) }
    // The effect reruns when Nav.inboxWant changes. It resets the flag first, so the request is
    // handled once; it then opens the inbox and marks every notice read.
    LaunchedEffect(Nav.inboxWant) {
        if (Nav.inboxWant) { Nav.inboxWant = false; showInbox.value = true; Notices.markAllRead() }
    }
    SCard("Messages") {
        Opt("Banner time", "How long a message banner stays on screen") { BannerSecsSeg(secs) }
        // The unread count is recomputed on each recomposition, so the subtitle switches to the
        // total once nothing is unread.
        val unread = Notices.unread()
        Opt("Inbox", if (unread > 0) "$unread unread" else "${Notices.inbox.size} messages", !showInbox.value) {
            InboxButton(showInbox)
        }
        if (showInbox.value) {
            if (Notices.inbox.isEmpty()) Txt("No messages yet.", 13.sp, Colors.muted, modifier = Modifier.padding(vertical = 10.dp))
            // Each notice shows a bell tinted by Notices.tint, then its title, body and sent text.
            Notices.inbox.forEach { n ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
                    Icon2(Ic.bell, Notices.tint(n), 18.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Txt(n.title, 14.sp, Colors.text, FontWeight.SemiBold)
                        Txt(n.body, 12.sp, Colors.muted, lineHeight = 17.sp)
                        Txt(n.sent, 10.sp, Colors.muted)
                    }
                }
            }
        }
    }
}
