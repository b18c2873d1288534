package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * The age-rating chip on a poster, coloured by level.
 */
@Composable
fun AgeBadge(age: Int, modifier: Modifier = Modifier) {
    val c = Ratings.colour(age)
    Box(modifier.clip(RoundedCornerShape(5.dp)).background(c.copy(alpha = 0.92f)).padding(horizontal = 6.dp, vertical = 2.dp), contentAlignment = Alignment.Center) {
        Txt(Ratings.label(age), 10.sp, Color(0xFF0B0B14), FontWeight.Bold)
    }
}

/** A "not for you" panel shown in place of an above-limit title, with the grown-up PIN override.
 *  Looks the title's rating up on entry and shows a checking state until it is known. */
@Composable
fun AgeGate(kind: String, id: Int, title: String, year: Int, onBack: () -> Unit) {
    val backFocus = remember { FocusRequester() }
    val known = Ratings.known(kind, id)
    // Keyed on kind and id, so the lookup runs once per title rather than on every recomposition.
    // The single title is wrapped in a one-item batch.
    LaunchedEffect(kind, id) { Ratings.ensure(kind, listOf(Triple(id, title, year))) }
    AutoFocus(backFocus, known)
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The checking state shows only while the rating is unknown and the lookup has not failed.
        // After a failure, the locked panel is shown instead, so the title stays blocked.
        if (!known && !Ratings.failed) {
            Txt("Checking the rating…", 16.sp, C.muted)
            Spacer(Modifier.height(16.dp))
            // Both branches attach backFocus to a Back button, so the focus target exists before
            // and after the rating is known.
            Btn("← Back", onClick = onBack, modifier = Modifier.focusRequester(backFocus), primary = false)
        } else {
            val s = Ratings.get(kind, id)
            IconTile(Ic.lock, size = 60.dp, radius = 18.dp, tint = C.warn, bg = Color(0x26FFB020), border = Color(0x55FFB020))
            Spacer(Modifier.height(14.dp))
            Txt("Not available on this profile", 20.sp, C.text, weight = FontWeight.Bold, align = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            Txt(when {
                !known -> "The rating couldn't be checked right now."
                // A known rating below zero means the title has no age rating.
                s < 0 -> "“$title” has no age rating, and ${Profiles.cur.name} only sees rated titles."
                else -> "“$title” is rated ${Ratings.label(s)}, above ${Profiles.cur.name}'s limit."
            }, 13.sp, C.muted, align = TextAlign.Center, lineHeight = 19.sp)
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Btn("← Back", onClick = onBack, modifier = Modifier.focusRequester(backFocus))
                // Remembered per title so the same click lambda is reused across recompositions.
                // The title unlocks only after the PIN is confirmed.
                Btn("Ask a grown-up (PIN)", onClick = remember(kind, id) { { Parental.confirm { Ratings.unlock(kind, id) } } }, primary = false, leading = Ic.lock)
            }
        }
    }
}

/**
 * Live-TV bouncer: shown while an age-rated programme is blocked on the active profile, with a
 * grown-up PIN override. Renders nothing unless something is blocked.
 */
@Composable
fun LiveBlockHost() {
    // With no block pending, the early return composes nothing.
    val b = Ratings.liveBlock ?: return
    val okFocus = remember { FocusRequester() }
    AutoFocus(okFocus)
    // Clearing liveBlock removes the modal on the next composition, through the early return
    // above.
    Modal(onDismiss = { Ratings.liveBlock = null }) {
        DlgCard(maxWidth = 440.dp) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                IconTile(Ic.lock, size = 44.dp, radius = 13.dp, tint = C.warn, bg = C.warn.copy(alpha = 0.15f), border = C.warn.copy(alpha = 0.35f))
                Spacer(Modifier.width(12.dp))
                Txt("Not available on this profile", 19.sp, C.text, weight = FontWeight.Bold, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            Txt("“${b.prog.title}” on ${b.channel} is rated ${Ratings.progLabel(b.prog)}, above ${Profiles.cur.name}'s age limit.", 13.sp, C.muted, lineHeight = 19.sp)
            b.next?.let {
                Spacer(Modifier.height(8.dp))
                // start is in epoch seconds, and Date takes milliseconds. For example, 3600
                // becomes 3,600,000 ms, which prints as local HH:mm.
                Txt("Next suitable programme: ${it.title} at ${java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(it.start * 1000))}", 12.sp, C.text, weight = FontWeight.SemiBold, lineHeight = 17.sp)
            }
            Spacer(Modifier.height(18.dp))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                BtnGo("OK", { Ratings.liveBlock = null }, Modifier.fillMaxWidth().focusRequester(okFocus), Ic.check)
                // The live block is lifted only after the PIN is confirmed.
                BtnNo("Ask a grown-up (PIN)", { Parental.confirm { Ratings.allowLive(b) } }, Modifier.fillMaxWidth())
            }
        }
    }
}
