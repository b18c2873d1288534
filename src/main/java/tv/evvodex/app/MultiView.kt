/*
 * Lays out several live players on one screen and manages the dialogs around them. layRects turns
 * a Lay into fractional tiles; MultiView draws each Multi slot in its tile, and LayMini draws the
 * same tiles as a thumbnail. Key and tap handlers open a per-tile menu, which can open the layout
 * picker or set Multi.pickFor to open the channel picker. Every exit path goes through
 * Multi.exit(), whose result onExit receives.
 */
package tv.evvodex.app

import android.content.Context
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/** Each slot's place in [lay] as [x, y, w, h] fractions of the screen, slot 0 (the main) first. */
fun layRects(lay: Lay): List<FloatArray> = when (lay) {
    // Each rect is [x, y, width, height] as fractions of the screen.
    Lay.SINGLE -> listOf(floatArrayOf(0f, 0f, 1f, 1f))
    // The two halves are vertically centred: each is half the height and starts a quarter of the
    // way down.
    Lay.DUAL -> listOf(floatArrayOf(0f, .25f, .5f, .5f), floatArrayOf(.5f, .25f, .5f, .5f))
    // The inset tile covers 0.68 to 0.98 across and 0.64 to 0.94 down, over the full-screen main
    // tile.
    Lay.PIP -> listOf(floatArrayOf(0f, 0f, 1f, 1f), floatArrayOf(.68f, .64f, .3f, .3f))
    // The main tile takes three quarters of the width; the three side tiles are each a third high,
    // at y 0, 1/3 and 2/3.
    Lay.MASTER -> listOf(floatArrayOf(0f, 0f, .75f, 1f)) + (0 until 3).map { floatArrayOf(.75f, it / 3f, .25f, 1 / 3f) }
    // Integer division picks the row. For example, index 3 gives x = 3 % 2 * 0.5 = 0.5 and y = 3 /
    // 2 * 0.5 = 0.5, the bottom-right quarter.
    Lay.QUAD -> (0 until 4).map { floatArrayOf(it % 2 * .5f, it / 2 * .5f, .5f, .5f) }
}

/** A small drawing of [lay]'s tiles. */
@Composable
fun LayMini(lay: Lay, focused: Boolean) {
    val w = 72.dp
    val h = 40.dp
    Box(Modifier.size(w, h)) {
        // Tile 0 is drawn in the accent colour and the others muted; when focused, both switch to
        // darker fixed colours.
        layRects(lay).forEachIndexed { i, r ->
            Box(
                Modifier.offset(w * r[0], h * r[1]).size(w * r[2], h * r[3]).padding(1.dp)
                    .background(if (i == 0) (if (focused) Color(0xFF111122) else ThemeColors.accent) else (if (focused) Color(0xFF555566) else ThemeColors.muted), RoundedCornerShape(2.dp)),
            )
        }
    }
}

/** The layout dialog; [inMulti] offers Single (back to one screen) as well. */
@Composable
fun LayoutPicker(inMulti: Boolean, onDismiss: () -> Unit, onPick: (Lay) -> Unit) {
    val first = remember { FocusRequester() }
    AutoFocus(first)
    // Single is offered only from inside multiview, where choosing it means leaving.
    val opts = if (inMulti) Lay.entries else Lay.entries.filter { it != Lay.SINGLE }
    Modal(onDismiss) {
        DlgCard(width = 640.dp) { MultiviewLayoutPickerContent(opts, first, onPick)(this) }
    }
}

/** Multiview over [Multi]'s slots; [onExit] gets the channel to go on with in the single player. */
@Composable
fun MultiView(onExit: (Pair<Chan, Xtream>?) -> Unit) {
    // This counter is given to the key handler and the tap gestures; each change restarts the
    // name-timer effect below.
    val kick = remember { mutableStateOf(0) }
    // Holds the index of the tile whose menu is open, or null when no menu is open.
    val menuFor = remember { mutableStateOf<Int?>(null) }
    val layPick = remember { mutableStateOf(false) }
    val fr = remember { FocusRequester() }
    var names by remember { mutableStateOf(true) }
    DisposableEffect(Unit, MultiViewDisposeEffect)
    // Back leaves multiview, passing on whatever Multi.exit() returns.
    BackHandler { onExit(Multi.exit()) }
    // Focus returns to the board only while no tile menu, layout picker or channel picker is open.
    AutoFocus(fr, menuFor.value == null && !layPick.value && Multi.pickFor < 0)
    // Channel names show for a few seconds after each key or tap.
    LaunchedEffect(kick.value) { names = true; delay(4000); names = false }
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(fr).focusable()
            .onKeyEvent(MultiViewKeyHandler(kick, menuFor, layPick)),
    ) {
        val rects = layRects(Multi.lay)
        Multi.slots.forEachIndexed { i, s ->
            val r = rects.getOrNull(i) ?: return@forEachIndexed
            // Fractions become positions by multiplying with the constraints' maximum size; the
            // selected slot gets a thicker accent border.
            Box(
                Modifier.offset(maxWidth * r[0], maxHeight * r[1]).size(maxWidth * r[2], maxHeight * r[3]).padding(2.dp)
                    .background(Color.Black)
                    .border(if (i == Multi.sel) 2.dp else 1.dp, if (i == Multi.sel) ThemeColors.accent else ThemeColors.line)
                    .pointerInput(i) { multiViewTapGestures(i, kick, menuFor) },
                contentAlignment = Alignment.Center,
            ) {
                // A video surface is drawn only for a slot that has a player.
                s.player?.let { SlotSurface(it) }
                val c = s.chan
                // An empty slot invites adding a channel; otherwise a non-empty status is shown
                // over the video.
                if (c == null) Txt("+ Add channel", 14.sp, ThemeColors.muted, FontWeight.Bold)
                else if (s.status.isNotEmpty()) Txt(s.status, 12.sp, Color.White)
                // The channel name sits at the top left only while the name timer is running.
                if (c != null && names) Txt(c.name, 12.sp, Color.White, FontWeight.Bold, Modifier.align(Alignment.TopStart).padding(8.dp), maxLines = 1)
            }
        }
    }
    menuFor.value?.let { i -> MultiViewMenu(i, { menuFor.value = null }, { layPick.value = true }, onExit) }
    if (layPick.value) {
        LayoutPicker(true, { layPick.value = false }) { lay ->
            layPick.value = false
            // Picking Single leaves multiview; any other layout is applied in place.
            if (lay == Lay.SINGLE) onExit(Multi.exit()) else Multi.setLayout(lay)
        }
    }
    // A negative pickFor means that no slot is choosing a channel.
    if (Multi.pickFor >= 0) ChannelPicker(Multi.pickFor, MultiViewClearPickFor)
}

/** One slot's player on a PlayerView. */
@Composable
private fun SlotSurface(p: ExoPlayer) {
    AndroidView(
        { context: Context ->
            PlayerView(context).apply {
                // The view is not focusable and has no controller, so D-pad keys stay with the
                // board's key handler; -1 is MATCH_PARENT for both sides.
                setUseController(false)
                layoutParams = ViewGroup.LayoutParams(-1, -1)
                isFocusable = false
            }
        },
        Modifier.fillMaxSize(),
        onRelease = { it.player = null },
        update = { it.player = p },
    )
}

/** Tile [i]'s actions: another channel, main screen, full screen, remove, layout. */
@Composable
private fun MultiViewMenu(i: Int, onDismiss: () -> Unit, onLayout: () -> Unit, onExit: (Pair<Chan, Xtream>?) -> Unit) {
    val first = remember { FocusRequester() }
    AutoFocus(first)
    // If the slot no longer exists, the menu closes itself instead of drawing.
    val s = Multi.slots.getOrNull(i) ?: return onDismiss()
    Modal(onDismiss) {
        DlgCard(width = 420.dp) {
            Txt(s.chan?.name ?: "Screen ${i + 1}", 18.sp, ThemeColors.text, FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.height(12.dp))
            // Setting pickFor after dismissing the menu opens the channel picker for this slot.
            DBtn(if (s.chan == null) "Add channel" else "Change channel", "Pick from your playlists", Ic.tv, { onDismiss(); Multi.pickFor = i }, Modifier.focusRequester(first))
            if (s.chan != null) {
                // Only a slot other than slot 0 can be made the main one.
                if (i > 0) DBtn("Make main", "Show it in the big screen", Ic.up, { onDismiss(); Multi.makeMain(i) })
                // The slot is selected before exiting, so Multi.exit() sees it as the current one.
                DBtn("Full screen", "Leave multiview with this channel", Ic.play, { onDismiss(); Multi.sel = i; onExit(Multi.exit()) })
                // multiview is left only when Multi.remove returns true.
                DBtn("Remove", "Empty this screen", Ic.close, { onDismiss(); if (Multi.remove(i)) onExit(Multi.exit()) })
            }
            DBtn("Layout", Multi.lay.label, Ic.grid, { onDismiss(); onLayout() })
        }
    }
}

/** Channel picker for slot [slot]: playlist chips, All / Favorites, search, then the channels. */
@Composable
private fun ChannelPicker(slot: Int, onClose: () -> Unit) {
    // The source list is read once per opening of the picker.
    val srcs = remember { Repo.liveSources() }
    val src = remember { mutableStateOf(0) }
    val tab = remember { mutableStateOf(0) }
    val query = remember { mutableStateOf("") }
    val first = remember { FocusRequester() }
    AutoFocus(first)
    val x = srcs.getOrNull(src.value)?.second
    // The active live playlist uses Repo.channels; any other playlist's channels come from
    // Multi.lists by key, or an empty list.
    val all = if (x == null) emptyList() else if (x.key == Repo.xtLive?.key) Repo.channels else Multi.lists[x.key].orEmpty()
    val q = query.value.trim()
    // Tab 1 keeps only favourites, and the query matches names without regard to case; for
    // example, "bbc" matches "BBC One".
    val items = all.filter { (tab.value == 0 || Repo.isFav(it.id)) && (q.isEmpty() || it.name.contains(q, true)) }
    Modal(onClose) {
        DlgCard(width = 520.dp) {
            Txt("Screen ${slot + 1}", 18.sp, ThemeColors.text, FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // The playlist chips appear only when there is more than one source.
            if (srcs.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                srcs.forEachIndexed { i, l ->
                    // A playlist with no stream left for this screen can't be chosen.
                    Chip(ChannelPickerSourceLabel(l), src.value == i, if (Multi.free(l.second, slot) > 0) ChannelPickerSourceSelect(i, src) else ChannelPickerNoop)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("All channels", "\u2605 Favorites").forEachIndexed { i, t -> Chip(t, tab.value == i, ChannelPickerTabSelect(i, tab), if (i == 0) Modifier.focusRequester(first) else Modifier) }
            }
            Spacer(Modifier.height(6.dp))
            SearchBtn(query.value, onQueryChange = ChannelPickerQueryChange(query), hint = "Search channels")
            Spacer(Modifier.height(6.dp))
            // fill = false lets a short list shrink, so the Close button stays close beneath it.
            if (x != null) LazyColumn(Modifier.weight(1f, fill = false), content = ChannelPickerList(items, tab, src, x, slot, srcs, onClose))
            Spacer(Modifier.height(10.dp))
            Btn("Close", onClose, primary = false)
        }
    }
}

/** Starts [chan] of [x] in [slot] when the playlist has a stream free for it, then closes the picker. */
fun channelPickerPick(x: Xtream, slot: Int, srcs: List<Pair<String, Xtream>>, onClose: () -> Unit, chan: Chan) {
    // Free streams are checked again at pick time; the toast names the playlist by its label, or
    // says "This playlist" when none matches.
    if (Multi.free(x, slot) <= 0) {
        Nav.toast = (srcs.firstOrNull { it.second.key == x.key }?.first ?: "This playlist") + " has no stream free"
        return
    }
    // The slot is assigned before the picker closes.
    Multi.assign(slot, chan, x)
    onClose()
}
