package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.common.C as MediaC
import coil.compose.AsyncImage

/** Audio and subtitle track selection dialog, on the shared player's tracks. */
@Composable
internal fun AudioDialog(onClose: () -> Unit) {
    val focusFirst = remember { FocusRequester() }
    AutoFocus(focusFirst)
    // A null tracks object gives empty lists, so the dialog still opens and shows the empty-state
    // message.
    val tracksInfo = Player.tracks
    val audioGroups = tracksInfo?.groups?.filter { it.mediaTrackGroup.type == MediaC.TRACK_TYPE_AUDIO } ?: emptyList()
    val textGroups = tracksInfo?.groups?.filter { it.mediaTrackGroup.type == MediaC.TRACK_TYPE_TEXT } ?: emptyList()

    Modal(onDismissRequest = onClose) {
        DlgCard(width = 520.dp) {
            AudioDialogContent(audioGroups, textGroups, onClose, focusFirst)
        }
    }
}

/** Channel logo: image if available, else initials box. */
@Composable
fun ChanLogo(c: Chan, size: Dp) {
    // An empty or whitespace-only icon URL counts as absent and falls back to initials.
    if (c.icon.isNotBlank()) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0x22FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            // Fit scales the logo to show all of it inside the padded box, so wide and tall logos
            // are not cropped.
            AsyncImage(model = c.icon, contentDescription = null, modifier = Modifier.fillMaxSize().padding(3.dp), contentScale = ContentScale.Fit)
        }
    } else {
        Initials(name = c.name, size = size)
    }
}

/** A single transport control button drawn with FocusBox. */
@Composable
internal fun CtlBtn(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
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
