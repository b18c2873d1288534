package tv.evvodex.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One chip with three modes: guide shortcut, clear-recent action, or a channel entry.
 */
@Composable internal fun HistChip(chan: Chan? = null, now: Boolean = false, isLast: Boolean = false, modifier: Modifier = Modifier, clear: Boolean = false, guide: Boolean = false, onClick: () -> Unit, onRemove: (() -> Unit)? = null) {
  // Guide and clear chips are 120dp wide; channel chips are 190dp.
  FocusBox(modifier = modifier.width(if (clear || guide) 120.dp else 190.dp), shape = RoundedCornerShape(12.dp), onClick = onClick, onRemove = onRemove, selected = now, background = if (now) Color(0xFF2A2750) else Color(0xFF1B1B2E), scaleOnFocus = false) { f ->
    val titleColor = if (f) Color(0xFF111122) else Color.White
    Row(Modifier.padding(8.dp).heightIn(min = 36.dp), verticalAlignment = Alignment.CenterVertically) {
    // Guide is checked before clear. A null chan with neither flag still renders the Clear chip,
    // so every call site must pass onClick.
    if (guide) { Icon2(Ic.Tv, if (f) Color(0xFF111122) else C.cyan, 20.dp); Spacer(Modifier.width(8.dp)); Column { Txt("Guide", 13.sp, color = titleColor, fontWeight = FontWeight.SemiBold, maxLines = 1); Txt("all channels", 11.sp, color = if (f) Color(0xFF555566) else Color(0xFFB4B8D0), maxLines = 1) } }
    else if (clear || chan == null) { Icon2(Ic.Trash, if (f) Color(0xFF111122) else C.warn, 20.dp); Spacer(Modifier.width(8.dp)); Column { Txt("Clear", 13.sp, color = titleColor, fontWeight = FontWeight.SemiBold, maxLines = 1); Txt("recent", 11.sp, color = if (f) Color(0xFF555566) else Color(0xFFB4B8D0), maxLines = 1) } }
    else {
      ChanLogo(chan, 36.dp); Spacer(Modifier.width(10.dp))
      Column {
        Txt(chan.name, 13.sp, color = titleColor, fontWeight = FontWeight.SemiBold, maxLines = 1)
        val prog = Epg.current(chan.ek)
        // The label's priority is now, then isLast, then the current program's title. A chip that
        // is both playing and the last channel shows only "Watching now", and a program with a
        // null title gives an empty line.
        val text = when { now -> "● Watching now"; isLast -> "↺ Last channel"; prog != null -> prog.title ?: ""; else -> "" }
        Txt(text, 11.sp, color = if (f) Color(0xFF555566) else when { now -> C.ok; isLast -> C.accent; else -> Color(0xFFB4B8D0) }, maxLines = 1)
      }
    }
  } }
}

@Composable internal fun PlayerMenu(
    req: PlayReq, cur: Chan?, last: Chan?, onTune: (Chan) -> Unit,
    onFav: () -> Unit, onLeave: (Int?) -> Unit, onDismiss: () -> Unit, onAudio: () -> Unit = PlayerMenuDismiss
) {
    // remember keeps one FocusRequester across recompositions, so AutoFocus and PlayerMenuContent
    // share the same instance.
    val first = remember { FocusRequester() }
    AutoFocus(first)
    Modal(onDismiss) {
        DlgCard(width = 620.dp) {
            PlayerMenuContent(req, cur, last, onLeave, onDismiss, onAudio, onFav, onTune, first)
        }
    }
}

/** The player menu's body, in the order of [PlayerMenuDialogContent]. */
@Composable internal fun ColumnScope.PlayerMenuContent(
    r: PlayReq, cur: Chan?, last: Chan?, onLeave: (Int?) -> Unit, onDismiss: () -> Unit,
    onAudio: () -> Unit, onFav: () -> Unit, onTune: (Chan) -> Unit, first: FocusRequester,
) = PlayerMenuDialogContent(r, cur, last, onLeave, onDismiss, onAudio, onFav, onTune, first)(this)
