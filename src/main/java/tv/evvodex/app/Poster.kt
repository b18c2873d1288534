package tv.evvodex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * A poster card: cover, title and rating. rank > 0 prints the trending rank on the cover; a
 * title outside the library (inLib false) is marked for a request and may be drawn dimmed; badge
 * is an age from Ratings (drawn when 0 or more). onSelect = onFocus, run when the card gains focus.
 */
@Composable
fun Poster(
    title: String,
    img: String,
    rating: Double,
    w: Dp,
    rank: Int = 0,
    inLib: Boolean = true,
    dim: Boolean = false,
    badge: Int = Ratings.NONE,
    onFocus: () -> Unit = PosterNoOp,
    onSelect: () -> Unit = onFocus,
    onClick: () -> Unit,
) {
    FocusBox(Modifier.width(w).onFocusChanged { if (it.isFocused) onSelect() }, RoundedCornerShape(12.dp), onClick) { f ->
        Column {
            Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f)) {
                AsyncImage(img, title, Modifier.fillMaxSize().alpha(if (dim) 0.45f else 1f), contentScale = ContentScale.Crop)
                if (rank > 0) Txt("$rank", 30.sp, Color.White, FontWeight.Black, Modifier.align(Alignment.BottomStart).padding(8.dp))
                if (badge >= 0) AgeBadge(badge, Modifier.align(Alignment.TopEnd).padding(6.dp))
                if (!inLib) Box(Modifier.align(Alignment.TopStart).padding(6.dp)) { Tag("Request", Color(0xCC111122), C.warn) }
            }
            Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                Txt(title, 12.sp, if (f) FocusInk else C.text, FontWeight.Medium, maxLines = 2)
                if (rating > 0) Txt("\u2605 " + String.format(java.util.Locale.US, "%.1f", rating), 11.sp, if (f) FocusInk else C.muted)
            }
        }
    }
}

/** The phone banner above the lists: backdrop, badge, title, meta line, plot and one action. */
@Composable
fun Hero(h: HeroData) {
    Box(Modifier.fillMaxWidth().height(230.dp)) {
        VodComposables.backdrop(h.image)
        Column(Modifier.align(Alignment.BottomStart).padding(18.dp)) {
            if (h.badge.isNotBlank()) Tag(h.badge, Color(0x99000000), h.badgeFg)
            Spacer(Modifier.height(6.dp))
            Txt(h.title, 22.sp, C.text, FontWeight.Bold, maxLines = 2)
            if (h.meta.isNotBlank()) Txt(h.meta, 12.sp, C.muted, maxLines = 1)
            if (h.plot.isNotBlank()) Txt(h.plot, 12.sp, C.text, maxLines = 3, lineHeight = 17.sp)
            Spacer(Modifier.height(10.dp))
            Btn(if (h.inLib) "Details" else "Request", h.open, small = true, icon = if (h.inLib) Ic.info else Ic.send)
        }
    }
}
