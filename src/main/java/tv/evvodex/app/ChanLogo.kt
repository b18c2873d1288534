package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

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
