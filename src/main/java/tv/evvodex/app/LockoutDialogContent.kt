/*
 * Renders the lockout card, worded for bedtime or for a used-up daily limit according to bed, or a
 * PIN pad in its place that grants 30 more minutes. Two MutableStates passed in drive it:
 * pinDelegate chooses the pad over the card, and errDelegate carries the pad's message. Granting
 * time sets Profiles.overrideUntil and clears Profiles.lockout, while wrong PINs add to the
 * Profiles.fails count that the switch pad also uses.
 */
package tv.evvodex.app

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own. Both MutableStates come from outside, so their values survive
 * recomposition of this content, and writes made here trigger a recomposition.
 */
internal class LockoutDialogContent(
    private val pinDelegate: MutableState<Boolean>,
    private val errDelegate: MutableState<String>,
    private val bed: Boolean,
    private val fr: FocusRequester,
) {
    @Composable
    operator fun invoke(modal: BoxScope) {
        if (pinDelegate.value) {
            val n = Profiles.cur.name
            // The lock is checked first, so even a correct PIN is refused while lockUntil is still
            // ahead. The remaining wait rounds up: with 12,500 ms left, 12 + 1 gives "Wait 13s."
            PinPad(
                title = "Grown-up PIN",
                sub = "Enter the PIN to give $n 30 more minutes.",
                error = errDelegate.value,
                onPin = {
                    // The PIN tries count with the switch pad's: after 5 wrong ones, 60 seconds' wait
                    val now = SystemClock.elapsedRealtime()
                    if (Profiles.lockUntil > now) errDelegate.value =
                        "Too many tries. Wait ${((Profiles.lockUntil - now) / 1000).toInt() + 1}s."
                    else if (Parental.check(it)) {
                        // A success resets the shared miss count so that earlier misses don't
                        // carry into a later entry.
                        Profiles.fails = 0
                        // Grants a 30-minute override of the lockout
                        Profiles.overrideUntil = now + 30 * 60_000L
                        Profiles.lockout = ""
                        pinDelegate.value = false
                    } else if (++Profiles.fails >= 5) {
                        // The prefix increment counts the miss before the comparison, so with
                        // fails at 4 the fifth miss reaches 5. That miss resets the count and
                        // starts a 60-second block.
                        Profiles.fails = 0
                        Profiles.lockUntil = now + 60_000
                        errDelegate.value = "Too many tries. Wait 60s."
                    } else errDelegate.value = "Wrong PIN."
                },
                onCancel = { pinDelegate.value = false },
            )
            // Returning here keeps the card from being drawn under the pad.
            return
        }
        DlgCard(widthDp = 430.dp) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                IconTile(
                    Ic.clock, C.warn, C.warn.copy(alpha = 0.15f), 44, 13, C.warn.copy(alpha = 0.35f),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Txt(
                    if (bed) "It's bedtime" else "That's all for today",
                    20.sp,
                    C.text,
                    FontWeight.Bold,
                    Modifier.weight(1f),
                )
            }
            val gap = 10f
            Spacer(modifier = Modifier.height(gap.dp))
            // bed chooses the reason shown. The bedtime text passes Profiles.cur.be to clockText;
            // otherwise the text quotes cur.lim, so a lim of 60 reads "has used today's 60
            // minutes."
            val str = if (bed) Profiles.cur.name + "'s profile rests until " + Profiles.clockText(Profiles.cur.be) + "."
            else Profiles.cur.name + " has used today's " + Profiles.cur.lim + " minutes. It starts again tomorrow."
            Txt(
                str,
                13.sp,
                C.muted,
                lineHeight = 19.sp,
            )
            Spacer(modifier = Modifier.height(18.dp))
            Column(
                modifier = Modifier.fillMaxWidth(1.0f),
                verticalArrangement = Arrangement.spacedBy(gap.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = {
                    if (Profiles.defs.size > 1) {
                        // Switching is offered only when there is more than one profile. In that
                        // case fr goes on this button, and otherwise on the add button, so fr is
                        // attached to exactly one button either way.
                        BtnGo(
                            "Switch profile",
                            PickingAction,
                            modifier = Modifier.fillMaxWidth(1.0f).focusRequester(fr),
                            icon = Ic.eye,
                        )
                    }
                    BtnNo(
                        if (Parental.hasPin()) "Grown-up: add 30 minutes" else "Add 30 minutes",
                        onClick = {
                            if (Parental.hasPin()) {
                                // With a PIN set, this opens the pad and wipes the last error so
                                // the pad starts blank.
                                pinDelegate.value = true
                                errDelegate.value = ""
                            } else {
                                // Without a PIN the 30 minutes are granted at once, with the same
                                // two writes as the PIN pad's success branch.
                                Profiles.overrideUntil = SystemClock.elapsedRealtime() + 30 * 60_000L
                                Profiles.lockout = ""
                            }
                        },
                        modifier = Modifier.fillMaxWidth(1.0f).then(
                            if (Profiles.defs.size > 1) Modifier
                            else Modifier.focusRequester(fr)
                        ),
                    )
                },
            )
        }
    }
}
