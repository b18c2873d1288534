/*
 * Builds a channel problem report in two steps. show() captures the channel being played and a
 * plain-text diagnostics summary into a Snap, then sets open. Host, mounted elsewhere, draws a
 * sheet while open is true. When Store.own is set, the sheet is OwnReport, which builds a message
 * on the device to share or copy and makes no network call. Otherwise Host loads an issue list
 * from the panel, lets the user tick issues (and write a note once "Other" is ticked), and POSTs
 * everything to the panel's channelreport endpoint. Every way out of the sheet goes through
 * close().
 */
package tv.evvodex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// ============================================================================
// Channel Report — a snapshot of the channel being played plus the current
// playback diagnostics, opened for review.

object ChannelReport {
    /**
     * Compose state, so Host recomposes whenever the report opens or closes.
     */
    var open by mutableStateOf(false)

    // what was playing when the report was opened
    class Snap(
        val playlist: String,
        val category: String,
        val catId: String,
        val chanId: Int,
        val chanNum: Int,
        val chanName: String,
        val epgId: String,
        val diag: String,            // diagnostics text
        val preset: String,          // the reason passed to show()
    )
    /**
     * Replaced on every show(). close() leaves it alone, so it keeps holding the last snapshot
     * after the sheet is dismissed.
     */
    var snap by mutableStateOf<Snap?>(null)

    // owner mode asks the profile; otherwise the panel's feature toggle decides
    fun available(): Boolean = if (Store.own) {
        // Only tells callers whether to offer the report; show() and Host never call it, so the
        // check is the caller's job.
        Profiles.canReport
    } else {
        Repo.feature("channel_report")
    }

    /**
     * Only clears the flag. Host returns before its remember calls while closed, so those values
     * leave the composition, and a reopened report starts with no ticks, note or status.
     */
    fun close() { open = false }

    // Snapshot the given (or currently live) channel and open the report.
    // `why` is kept as the report's preset.
    fun show(r: PlayReq, chan: Chan?, why: String = "") {
        // An explicit chan wins. Otherwise it uses the channel whose id equals Nav.liveId. If
        // neither exists, c is null and the snapshot falls back to zeros, blanks and the request
        // title.
        val c = chan ?: Repo.channels.firstOrNull { it.id == Nav.liveId }
        // Live categories only apply when the request comes from the live source.
        val cats = if (r.xt == null || r.xt.key == Repo.xtLive?.key) Repo.liveCats else emptyList()
        // Matches on the channel's category id. With no channel or no matching category the name
        // is empty.
        val catName = c?.let { ch -> cats.firstOrNull { it.id == ch.cat }?.name } ?: ""
        // The system whose live service matches the request's Xtream, else the
        // current one.
        val srvName = r.xt?.let { x ->
            Repo.session?.systems?.firstOrNull { s ->
                Repo.session?.svc(s.live)?.let { Xtream(it).key == x.key } == true
            }
        }?.name ?: Repo.sys?.name ?: PlaylistName.INSTANCE.current()
        // snap is assigned before open, so the first composition after opening reads this snapshot
        // rather than an older one.
        snap = Snap(
            playlist = srvName,
            category = catName,
            catId = c?.cat ?: "",
            chanId = c?.id ?: 0,
            chanNum = c?.num ?: 0,
            chanName = c?.name ?: r.title,
            epgId = c?.epgId ?: "",
            diag = diagnostics(r),
            preset = why,
        )
        open = true
    }

    /**
     * Produces up to four fixed lines (stream, state, network and VPN, app and device), then at
     * most five recent diag lines. The final trim drops the trailing newline.
     */
    private fun diagnostics(r: PlayReq): String = buildString {
        // current stream
        val u = Player.info.ifBlank { "unknown" }
        // A non-zero shift marks the stream as catch-up, e.g. "stream: hls (catch-up)".
        append("stream: $u${if (r.shift != 0L) " (catch-up)" else ""}\n")
        // The first matching branch wins: error, then retry message, then buffering, then playing.
        // A player that is both buffering and playing therefore reports "buffering".
        val state = when {
            Player.error.isNotEmpty() -> "ERROR - ${Player.error}"
            Player.retryMsg.isNotEmpty() -> Player.retryMsg
            Player.buffering -> "buffering"
            Player.playing -> "playing"
            else -> "not playing"
        }
        // Each suffix appears only when its count is positive, e.g. rounds 2 and behind 0 give
        // "state: playing · error windows 2".
        append("state: $state" +
            (if (Player.rounds > 0) " \u00b7 error windows ${Player.rounds}" else "") +
            (if (Player.behind > 0) " \u00b7 ${Player.behind}s behind live" else "") + "\n")
        // The VPN part reads "on (name)" when it is up and has a name, "on" when it is up without
        // one, and "off" otherwise.
        append("network: ${net()} \u00b7 VPN ${if (Vpn.up) "on" + if (Vpn.activeName.isNotBlank()) " (${Vpn.activeName})" else "" else "off"}\n")
        append("app 1.5.8 \u00b7 ${Env.nickname} \u00b7 Android ${Build.VERSION.RELEASE}\n")
        // recent playback warnings from the diag buffer (last 40 lines, matching
        // only the failure family), with URLs masked
        Diag.recent(40)
            .filter { l ->
                listOf("dropped", "underrun", "stream hung", "decoder", "retry",
                       "reconnect", "error", "player state").any { l.contains(it, true) }
            }
            .takeLast(5)
            .forEach { l -> append(l.replace(Regex("https?://\\S+"), "[url]")).append('\n') }
    }.trim()

    /**
     * Classifies the active network by transport. Null capabilities (no active network) give
     * "offline", and any exception while querying gives "unknown".
     */
    private fun net(): String = runCatching {
        val cm = AmpApp.ctx
            .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        when {
            caps == null -> "offline"
            // Checked in order, so a network reporting both ethernet and wifi is labelled
            // "ethernet".
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile data"
            else -> "other"
        }
    }.getOrDefault("unknown")
}

/** Mount the report sheet; it draws itself only while the report is open. */
@Composable
fun ChannelReport.Host() {
    // Nothing is drawn or remembered while closed.
    if (!open) return
    // If open is set without a snapshot, this resets the flag instead of leaving an empty sheet
    // stuck open.
    val sn = snap ?: run { close(); return }

    // On the user's own playlist the report is composed for them to share or copy to
    // their provider instead of being sent by the app.
    if (Store.own) { OwnReport(sn); return }

    // Tied to this composition. It is cancelled when the sheet stops composing, including when
    // Cancel is pressed during a send.
    val scope = rememberCoroutineScope()
    // Stays null until the catalogue request finishes; the chip area shows "Loading…" until then.
    var issues by remember { mutableStateOf<List<String>?>(null) }
    // Holds issue labels in the order they were ticked, and that order is kept in the posted
    // issues array.
    val picked = remember { mutableStateListOf<String>() }   // ticked items
    var note by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // Given to the first issue chip below. No chip carries it until the catalogue has loaded.
    val firstFr = remember { FocusRequester() }
    AutoFocus(firstFr)

    // Load the catalogue once (built-in list as fallback), then tick the preset if it is listed.
    LaunchedEffect(Unit) {
        // Used when the request throws, or when it yields no non-blank entries.
        val fallback = listOf("Audio doesn't match the video", "Stuttering / buffering",
            "Picture freezes", "Looping program", "Keeps going offline",
            "No picture or no sound", "Other")
        // A missing issues array counts as empty. Blank entries are dropped, and an empty result
        // falls back to the built-in list, e.g. ["", "Freeze"] becomes ["Freeze"], while []
        // becomes the fallback.
        issues = try {
            val j = Net.panel("channelreport/issues")
            strs(j.optJSONArray("issues") ?: JSONArray()).filter { it.isNotBlank() }
                .ifEmpty { fallback }
        } catch (e: Exception) { fallback }
        // issues was assigned non-null just above. The preset is ticked only on an exact match
        // with a listed label; an unlisted preset is ignored.
        if (sn.preset.isNotBlank() && issues!!.contains(sn.preset)) picked.add(sn.preset)
    }
    // A case-insensitive match on "Other" switches the layout: the note field appears, and the
    // send controls move up with it.
    val other = picked.any { it.equals("Other", ignoreCase = true) }

    // Ignores taps while a send is in flight and needs at least one tick or a non-blank note. A
    // note typed while Other was ticked stays in state and is still sent after Other is unticked.
    fun send() {
        if (sending) return
        if (picked.isEmpty() && note.isBlank()) {
            status = "Tick what you are seeing first."; return
        }
        // Clears any earlier message so a retry doesn't show a stale error while sending.
        sending = true; status = ""
        scope.launch {
            try {
                // Built from the snapshot frozen at show() time plus the ticks and trimmed note as
                // they stand at the moment Send is pressed.
                val body = JSONObject()
                    .put("playlist", sn.playlist).put("category", sn.category)
                    .put("cat_id", sn.catId).put("chan_id", sn.chanId)
                    .put("chan_num", sn.chanNum).put("chan_name", sn.chanName)
                    .put("epg_id", sn.epgId)
                    .put("issues", JSONArray(picked.toList()))
                    .put("note", note.trim())
                    .put("diag", sn.diag)
                    .put("app_version", "1.5.8")
                    .put("device_model", Env.nickname)
                Net.panel("channelreport", "POST", body)
                // On success, sending is left true because the sheet closes right after.
                Nav.toast = "Thank you — your provider has been told."
                ChannelReport.close()
            } catch (e: ApiErr) {
                // Both failure paths reset sending so the user can try again. A "disabled" code
                // gets a fixed message; any other API error shows the server's own text.
                sending = false
                status = if (e.code == "disabled") "Channel reports are turned off right now." else e.msg
            } catch (e: Exception) {
                sending = false; status = "Couldn’t send. Check your connection."
            }
        }
    }

    // Kept as one lambda so it can sit inside the scrolling body (with Other ticked) or below it
    // (otherwise).
    val sendRow: @Composable () -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Btn(if (sending) "Sending…" else "Send report", { send() }, icon = Ic.check)
            Btn("Cancel", { ChannelReport.close() }, primary = false)
        }
    }

    // Maximum card height in dp, smaller on TV.
    val layoutH = if (Env.tv) 520 else 660
    // With "Other" ticked the note and the send controls come first, so they stay
    // reachable while the on-screen keyboard is open.
    Modal({ ChannelReport.close() }, false, top = other) {
        DlgCard(maxWidth = 560.dp, modifier = Modifier.heightIn(max = layoutH.dp)) {
            // weight with fill false lets the scrolling body shrink inside the height cap, keeping
            // the row placed after it on screen.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconTile(Ic.bug, Colors.warn, Color(0x26FFB020), 40.dp, 12.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Txt("Report a channel issue", 20.sp, Colors.text, FontWeight.Bold)
                        Txt(sn.chanName, 13.sp, Colors.cyan, FontWeight.Medium, maxLines = 1)
                    }
                }
                // Hidden in the Other layout to save room. Blank parts are dropped, e.g. playlist
                // "A" with an empty category shows just "A".
                if (!other) {
                    Spacer(Modifier.height(6.dp))
                    val where = listOf(sn.playlist, sn.category).filter { it.isNotBlank() }
                    Txt(where.joinToString("  ›  "), 11.sp, Colors.muted, maxLines = 2)
                }

                if (other) {
                    Spacer(Modifier.height(10.dp))
                    Txt("Tell us what is wrong with this channel", 12.sp, Colors.text, FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    // Move focus into the note field shortly after the write-in part opens.
                    val noteFr = remember { FocusRequester() }
                    // Waits 150 ms before asking for focus. runCatching absorbs the failure
                    // Compose throws if the requester isn't attached yet.
                    LaunchedEffect(Unit) { delay(150); runCatching { noteFr.requestFocus() } }
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it.take(300) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp).focusRequester(noteFr),
                        textStyle = TextStyle(color = Colors.text, fontSize = 14.sp),
                        placeholder = { Txt("e.g. audio out of sync, buffers every few minutes…", 14.sp, Colors.muted) },
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Colors.accent,
                            unfocusedBorderColor = Colors.line,
                            cursorColor = Colors.accent,
                            focusedContainerColor = Colors.panel,
                            unfocusedContainerColor = Colors.panel,
                        ),
                    )
                    // In the Other layout the status shows here, next to the send row. The check
                    // at 374 covers the other layout, so it never shows twice.
                    if (status.isNotBlank()) {
                        Spacer(Modifier.height(6.dp)); Txt(status, 12.sp, Colors.warn, lineHeight = 17.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                    sendRow()
                    Spacer(Modifier.height(14.dp))
                }

                // The top gap is dropped when the note block already precedes this heading.
                Spacer(Modifier.height((if (other) 0 else 12).dp))
                Txt("What are you seeing? Tick all that apply.", 12.sp, Colors.text, FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                val list = issues
                // A null list means the catalogue request is still running.
                if (list == null) Txt("Loading…", 12.sp, Colors.muted)
                else FlowRowCompat {
                    list.forEachIndexed { i, n ->
                        val on = picked.contains(n)
                        // Each tap toggles membership in picked; ticked chips gain a "✓ " prefix.
                        Chip((if (on) "✓ " else "") + n, on, {
                            if (on) picked.remove(n) else picked.add(n) },
                            if (i == 0) Modifier.focusRequester(firstFr) else Modifier)
                    }
                }
                if (!other && status.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Txt(status, 12.sp, Colors.warn, lineHeight = 17.sp)
                }
                Spacer(Modifier.height(8.dp))
                Txt("The channel, playlist and a few playback details are sent with it so it can be found and fixed.",
                    10.sp, Colors.muted, lineHeight = 14.sp)
            }

            // Without a note the send controls sit below the scrolling body.
            if (!other) {
                Spacer(Modifier.height(12.dp))
                // Outside the scrolling column, so it stays visible however long the chip list
                // grows.
                sendRow()
            }
        }
    }
}

// The report for the user's own playlist: pre-filled, to share or copy, with no server details.
@Composable
private fun OwnReport(sn: ChannelReport.Snap) {
    // State separate from Host's. Nothing here is posted; it only shapes the message text.
    val picked = remember { mutableStateListOf<String>() }
    val firstFr = remember { FocusRequester() }
    AutoFocus(firstFr)
    // A fixed list with no panel request, matching Host's fallback labels, so a preset matches the
    // same way.
    val issues = listOf("Audio doesn't match the video", "Stuttering / buffering",
        "Picture freezes", "Looping program", "Keeps going offline",
        "No picture or no sound", "Other")
    LaunchedEffect(Unit) {
        // A preset ticks its chip only when it exactly matches one of these labels.
        if (sn.preset.isNotBlank() && sn.preset in issues) picked.add(sn.preset)
    }

    // The message carries no playlist URL, username, password or server.
    fun message(): String = buildString {
        // Optional lines are skipped when blank, and the number only appears when positive. For
        // example, chanNum 0 with no category gives "Channel: X" followed directly by the playlist
        // line.
        append("Channel problem report").append('\n')
        append("Channel: ${sn.chanName}" + (if (sn.chanNum > 0) " (#${sn.chanNum})" else "")).append('\n')
        if (sn.category.isNotBlank()) append("Group: ${sn.category}").append('\n')
        if (sn.playlist.isNotBlank()) append("Playlist: ${sn.playlist}").append('\n')
        if (sn.epgId.isNotBlank()) append("Guide id: ${sn.epgId}").append('\n')
        // Problems are joined in the order they were ticked.
        if (picked.isNotEmpty()) append("Problem: ${picked.joinToString(", ")}").append('\n')
        append("Seen on: ${Env.nickname} · app 1.5.8").append('\n')
    }.trim()

    // Opens a system chooser with the message as plain text. FLAG_ACTIVITY_NEW_TASK is required
    // because the activity starts from AmpApp.ctx rather than an activity. Any failure is silently
    // ignored.
    fun share() {
        runCatching {
            val i = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, message())
            AmpApp.ctx.startActivity(Intent.createChooser(i, "Send to your provider")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    // The toast is set only if the clipboard call didn't throw, since it sits inside runCatching.
    fun copy() {
        runCatching {
            val cm = AmpApp.ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Channel report", message()))
            Nav.toast = "Copied — paste it to your provider"
        }
    }

    val layoutH = if (Env.tv) 520 else 660
    Modal({ ChannelReport.close() }, false) {
        DlgCard(maxWidth = 560.dp, modifier = Modifier.heightIn(max = layoutH.dp)) {
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconTile(Ic.bug, Colors.warn, Color(0x26FFB020), 40.dp, 12.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Txt("Report a channel issue", 20.sp, Colors.text, FontWeight.Bold)
                        Txt(sn.chanName, 13.sp, Colors.cyan, FontWeight.Medium, maxLines = 1)
                    }
                }
                Spacer(Modifier.height(12.dp))
                Txt("Please contact your playlist provider directly.", 14.sp, Colors.warn, FontWeight.SemiBold,
                    lineHeight = 19.sp)
                Spacer(Modifier.height(4.dp))
                Txt("This playlist is yours, not one from Vista Player. Vista Player is only the player and has no access to your provider’s channels, so only they can fix a channel. Tell them what you see:",
                    12.sp, Colors.muted, lineHeight = 17.sp)
                Spacer(Modifier.height(10.dp))
                Txt("What are you seeing? Tick all that apply.", 12.sp, Colors.text, FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                FlowRowCompat {
                    issues.forEachIndexed { i, n ->
                        val on = picked.contains(n)
                        Chip((if (on) "✓ " else "") + n, on,
                            { if (on) picked.remove(n) else picked.add(n) },
                            if (i == 0) Modifier.focusRequester(firstFr) else Modifier)
                    }
                }

                Spacer(Modifier.height(12.dp))
                Txt("Message for your provider", 12.sp, Colors.text, FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Colors.panel).padding(12.dp)) {
                    // Rebuilt on each composition, so the preview follows every tick.
                    Txt(message(), 12.sp, Colors.text, lineHeight = 17.sp)
                }
                Spacer(Modifier.height(6.dp))
                Txt("It does not include your server address, username or password.",
                    10.sp, Colors.muted, lineHeight = 14.sp)
            }

            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sharing is offered off TV only; on TV Copy is the main action.
                if (!Env.tv) Btn("Share", { share() }, icon = Ic.send)
                // Copy becomes the primary button on TV.
                Btn("Copy", { copy() }, primary = Env.tv, icon = Ic.check)
                Btn("Close", { ChannelReport.close() }, primary = false)
            }
        }
    }
}
