/*
 * Builds the add-playlist form from state holders that the caller owns, so the chosen kind, every
 * typed value, the error text and the busy flag all live outside this composable and survive
 * recomposition. The kind segment picks one of two forms: a single link field for "m3u", or
 * server, username and password fields otherwise. Each field writes back through its own
 * change-handler object. The Go key on the last field of either form and the Add button are each
 * built from the same ten states, so all three routes see the same inputs; Cancel gets only close
 * and busy.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Card body of the "add playlist" dialog: either an Xtream login or a playlist link.
@Composable
internal fun ColumnScope.AddPlaylistDialogContent(
    tvc: Boolean,
    kind: MutableState<String>,
    err: MutableState<String>,
    name: MutableState<String>,
    link: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    srv: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    close: () -> Unit,
) {
    // weight(1f, fill = false) lets the scrolling form shrink so the button row below still fits
    // in the column, without stretching when the content is short; verticalScroll keeps the lower
    // fields reachable on a short screen.
    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(
                Ic.playlist,
                ThemeColors.cyan,
                ThemeColors.cyan.copy(alpha = 0.14f),
                40.dp,
                12.dp,
                ThemeColors.cyan.copy(alpha = 0.35f),
            )
            Spacer(Modifier.width(12.dp))
            Txt("Add a playlist", 19.sp, ThemeColors.text, FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        // Each pair is (stored key, shown label); the highlighted segment is whichever key equals
        // kind.value, and the selection handler is given err as well as kind.
        Seg(
            listOf("xtream" to "Login (Xtream)", "m3u" to "Playlist link"),
            kind.value,
            AddPlaylistKindSelected(kind, err),
        )
        Spacer(Modifier.height(10.dp))
        // When tvc is true every caption above a field is skipped, but each field still receives
        // its own label argument.
        if (!tvc) {
            Txt("Name (optional)", 12.sp, ThemeColors.muted)
            Spacer(Modifier.height(6.dp))
        }
        PickField(name.value, AddPlaylistNameChanged(name), "e.g. Sports", ImeAction.Next, false, label = "Name")
        Spacer(Modifier.height(8.dp))
        // Any kind other than exactly "m3u", including "xtream" or an unexpected value, falls
        // through to the login form.
        if (kind.value == "m3u") {
            if (!tvc) {
                Txt("Playlist link", 12.sp, ThemeColors.muted)
                Spacer(Modifier.height(6.dp))
            }
            // ImeAction.Go here, with onGo set, means pressing Go in the link field acts without
            // moving to the button row.
            PickField(
                link.value,
                AddPlaylistLinkChanged(link),
                "http://example.com/get.php?username=\u2026&password=\u2026",
                ImeAction.Go,
                false,
                keyboardType = KeyboardType.Uri,
                label = "Link",
                onGo = AddPlaylistLinkGo(scope, busy, srv, user, pass, kind, link, err, close, name),
            )
        } else {
            if (!tvc) {
                Txt("Server address", 12.sp, ThemeColors.muted)
                Spacer(Modifier.height(6.dp))
            }
            PickField(
                srv.value,
                AddPlaylistServerChanged(srv),
                "http://example.com:8080",
                ImeAction.Next,
                false,
                keyboardType = KeyboardType.Uri,
                label = "Server",
            )
            Spacer(Modifier.height(8.dp))
            if (!tvc) {
                Txt("Username", 12.sp, ThemeColors.muted)
                Spacer(Modifier.height(6.dp))
            }
            PickField(user.value, AddPlaylistUserChanged(user), "Username", ImeAction.Next, false, label = "Username")
            Spacer(Modifier.height(8.dp))
            if (!tvc) {
                Txt("Password", 12.sp, ThemeColors.muted)
                Spacer(Modifier.height(6.dp))
            }
            // Its Go action receives the same states as the link field's Go and the Add button.
            PickField(
                pass.value,
                AddPlaylistPassChanged(pass),
                "Password",
                ImeAction.Go,
                false,
                true,
                label = "Password",
                onGo = AddPlaylistPassGo(scope, busy, srv, user, pass, kind, link, err, close, name),
            )
        }
        // isNotBlank hides the message for an empty or whitespace-only error, so err can hold ""
        // without leaving a gap.
        if (err.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Txt(err.value, 13.sp, ThemeColors.bad, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(8.dp))
        Txt(
            "It is checked first, then opened. You can switch between your playlists any time from the Playlist button.",
            11.sp,
            ThemeColors.muted,
            lineHeight = 15.sp,
        )
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // While busy.value is true the label reads "Checking…" instead of "Add playlist".
        Btn(
            if (busy.value) "Checking\u2026" else "Add playlist",
            AddPlaylistSubmit(scope, busy, srv, user, pass, kind, link, err, close, name),
            icon = Ic.check,
        )
        // The dismiss handler gets busy as well as close, unlike the field handlers.
        Btn("Cancel", AddPlaylistDismiss(close, busy), primary = false)
    }
}
