package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.TrackSelectionOverride
import coil.compose.AsyncImage

/** Audio and subtitle track selection dialog. */
@Composable
private fun AudioDialog(onClose: () -> Unit) {
    val p = Player
    val focusFirst = remember { FocusRequester() }
    AutoFocus(focusFirst)
    // A null tracks object or null groups gives empty lists, so the dialog still opens and shows
    // the empty-state message.
    val tracksInfo = p.tracks
    // track type 1 is audio
    val audioGroups = tracksInfo?.takeIf { it.groups != null }?.let { info ->
        info.groups!!.filter { it.mediaTrackGroup.type == 1 }
    } ?: emptyList()
    // track type 3 is text
    val textGroups = tracksInfo?.takeIf { it.groups != null }?.let { info ->
        info.groups!!.filter { it.mediaTrackGroup.type == 3 }
    } ?: emptyList()

    Modal(onDismissRequest = onClose) {
        DlgCard(width = 520.dp) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Audio & Subtitles", color = MyPalette.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("(affects playback immediately)", color = MyPalette.Dim, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp, bottom = 10.dp))
                // When neither list has a group, only this message is shown. The Reset button is
                // shown only when at least one group exists.
                if (audioGroups.isEmpty() && textGroups.isEmpty()) {
                    Text("No selectable tracks.", color = MyPalette.Dim, fontSize = 14.sp)
                } else {
                    if (audioGroups.isNotEmpty()) {
                        // Each audio group gets its own numbered heading, starting at "Audio 1".
                        // Subtitle groups share a single heading.
                        audioGroups.forEachIndexed { gi, grp ->
                            Text("Audio ${gi + 1}", color = MyPalette.Dim, fontSize = 13.sp)
                            for (ti in 0 until grp.length) {
                                // A missing format label falls back to a 1-based index, so track
                                // index 0 reads "Track 1".
                                val label = grp.getTrackFormat(ti).label ?: "Track ${ti + 1}"
                                // The selection state is read during composition. The highlight
                                // and check mark reflect the tracks as they were at the last
                                // recomposition.
                                val sel = grp.isTrackSelected(ti)
                                // Picking a track sets an override for its whole track type, so it
                                // replaces any earlier audio or subtitle choice of that type
                                // rather than adding to it. Each lambda captures its own group and
                                // index.
                                FocusBox(
                                    shape = RoundedCornerShape(8.dp),
                                    bg = if (sel) Color(0x33FFFFFF) else Color.Transparent,
                                    onClick = {
                                        p.trackSelectionParameters = p.trackSelectionParameters
                                            .buildUpon()
                                            .setOverrideForType(TrackSelectionOverride(grp.mediaTrackGroup, listOf(ti)))
                                            .build()
                                    },
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                ) {
                                    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Text(label, color = MyPalette.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                        if (sel) Icon2(icon = Icons.Filled.Check, tint = MyPalette.FocusFg, size = 18.dp)
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                    if (textGroups.isNotEmpty()) {
                        Text("Subtitles", color = MyPalette.Dim, fontSize = 13.sp)
                        textGroups.forEach { grp ->
                            for (ti in 0 until grp.length) {
                                // A missing subtitle label falls back the same way, so track index
                                // 0 reads "Sub 1".
                                val label = grp.getTrackFormat(ti).label ?: "Sub ${ti + 1}"
                                val sel = grp.isTrackSelected(ti)
                                FocusBox(
                                    shape = RoundedCornerShape(8.dp),
                                    bg = if (sel) Color(0x33FFFFFF) else Color.Transparent,
                                    onClick = {
                                        p.trackSelectionParameters = p.trackSelectionParameters
                                            .buildUpon()
                                            .setOverrideForType(TrackSelectionOverride(grp.mediaTrackGroup, listOf(ti)))
                                            .build()
                                    },
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                ) {
                                    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Text(label, color = MyPalette.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                        if (sel) Icon2(icon = Icons.Filled.Check, tint = MyPalette.FocusFg, size = 18.dp)
                                    }
                                }
                            }
                            // This spacer runs once per subtitle group, not once for the whole
                            // section.
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                    // Clearing overrides drops both the audio and subtitle choices at once,
                    // returning every type to the player's automatic selection.
                    FocusBox(
                        shape = RoundedCornerShape(8.dp),
                        bg = BgTertiary,
                        border = BorderDefault,
                        onClick = {
                            p.trackSelectionParameters = p.trackSelectionParameters
                                .buildUpon()
                                .clearOverrides()
                                .build()
                        },
                        modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
                    ) {
                        Text("Reset to Auto", color = MyPalette.White, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
                    }
                }
            }
        }
    }
}

/** A single transport control button drawn with FocusBox. */
@Composable
private fun CtlBtn(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    val svg = icon
    // The 23dp corner radius is half the 46dp size. Changing one without the other stops the
    // button being a circle.
    FocusBox(
        modifier = modifier.size(46.dp),
        shape = RoundedCornerShape(23.dp), // circle
        bg = Color(0x331B1B2E),
        onClick = onClick,
        scaleOnFocus = false,
    ) { focused ->
        // Icon centered inside the box
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon2(
                icon = svg,
                tint = if (focused) Color(0xFF111122) else Color.White,
                size = 24.dp,
            )
        }
    }
}
