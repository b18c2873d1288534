/*
 * Builds the recording settings screen from state held by Dvr, Store and Sync. On entry, and
 * whenever Dvr.ver changes or a recording starts or stops, the volume and recording lists are
 * reloaded on Dispatchers.IO. If recording is locked, the page shows a premium card and returns
 * early. Otherwise it shows the active recording, the volume choice, the time limit and the saved
 * files. The time limit is kept in Store.sp, while the remembered local state drives redraws and
 * the two-press delete.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recording - settings page.
 *
 * Shows what is recording, where recordings are saved, the safety limits
 * and the recordings already on disk.
 */
@Composable
fun RecordingsPage() {
    val scope = rememberCoroutineScope()
    var vols by remember { mutableStateOf<List<Dvr.Vol>>(emptyList()) }
    var items by remember { mutableStateOf<List<Dvr.Item>>(emptyList()) }
    // Starts from the saved dvr_max_min value, or 120 minutes if none is stored, so the limit
    // selector shows the stored choice on first draw.
    var maxMin by remember { mutableStateOf(Store.sp.getInt("dvr_max_min", 120)) }
    // Holds the file name of the recording whose Delete was pressed once; empty means no delete is
    // pending.
    var sure by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    val rec = Dvr.rec

    // Keyed on Dvr.ver and on whether rec is null, so the lists reload when that counter changes
    // or a recording begins or ends.
    LaunchedEffect(Dvr.ver, rec == null) {
        withContext(Dispatchers.IO) {
            vols = Dvr.volumes()
            items = Dvr.items()
        }
    }
    // Runs once per entry to the page: refreshes Sync status, then calls Dvr.sendConsent only when
    // Dvr.accepted() is true.
    LaunchedEffect(Unit) { Sync.refreshStatus(); if (Dvr.accepted()) Dvr.sendConsent() }

    // The chosen volume is looked up again whenever the list or the saved choice changes.
    val sel = remember(vols, Store.sp.getString("dvr_vol", "")) { Dvr.chosen() }

    SCard("Recording") {
        Txt("Record live channels to a USB drive, an SD card or this device.", 12.sp, C.muted)
    }

    // When recording is locked, only the header and this card are drawn, and the function returns
    // before the recording, volume and file sections.
    if (!Dvr.unlocked()) {
        val st = Sync.status
        SCard("Premium needed") {
            Txt("Recording is part of AMP PRO Premium.", 13.sp, C.text, FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shown only when status has loaded and reports trial_available; the length falls
                // back to 7 days if trial_days is absent.
                if (st != null && st.optBoolean("trial_available")) {
                    Btn("Try Premium free for ${st.optInt("trial_days", 7)} days", {
                        // The text returned by Sync.startTrial becomes msg and is shown under the
                        // buttons.
                        scope.launch { msg = Sync.startTrial() }
                    })
                }
                // Highlighted as primary only when the trial button is not shown.
                Btn(
                    "About Premium",
                    { Nav.settingsPage = "Premium" },
                    primary = !(st != null && st.optBoolean("trial_available")),
                )
            }
            if (msg.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Txt(msg, 12.sp, C.accent, FontWeight.Medium)
            }
        }
        return
    }

    // Now recording.
    if (rec != null) {
        SCard("Recording now") {
            Opt(
                rec.title,
                "${Dvr.clock()} · ${Dvr.gb(Dvr.size)} · saving to ${rec.vol.label}",
                true,
            ) {
                Btn("Stop", { Dvr.stop() }, primary = true)
            }
        }
    }

    // Where recordings go.
    SCard("Where to save") {
        if (vols.isEmpty()) Txt("Looking for storage…", 12.sp, C.muted)
        for ((i, v) in vols.withIndex()) {
            // A non-null reason from Dvr.tooSmall replaces the free-space text and hides the chip,
            // so that volume can't be chosen.
            val tooSmall = Dvr.tooSmall(v)
            Opt(
                v.label + if (v.removable) "" else " (this device)",
                (tooSmall ?: "${Dvr.gb(v.free)} free of ${Dvr.gb(v.total)}") +
                    if (v.removable && tooSmall == null) " · keep it plugged in while recording" else "",
                i == vols.lastIndex,
            ) {
                if (tooSmall == null) {
                    // The chip is marked for the volume whose id matches the current choice;
                    // tapping it passes v to Dvr.choose and clears any message.
                    Chip(
                        if (sel?.id == v.id) "✓ Saving here" else "Use this",
                        sel?.id == v.id,
                        { Dvr.choose(v); vols = vols.toList(); msg = "" },
                    )
                }
            }
        }
        // The hint appears only when the single volume found is the device's own storage.
        if (vols.size == 1 && !vols[0].removable) {
            Txt(
                "Plug in a USB drive or SD card and it will appear here. Very large drives are best for recording.",
                11.sp, C.muted, modifier = Modifier.padding(top = 6.dp), lineHeight = 15.sp,
            )
        }
    }

    // Safety limits.
    SCard("Safety limits") {
        Opt("Stop each recording after", "A recording can't run on for ever by accident.") {
            // Each option key is a minute count, with "0" meaning no limit; the chosen key is
            // parsed and saved to Store.sp at once.
            Seg(
                listOf("30" to "30 min", "60" to "1 h", "120" to "2 h", "240" to "4 h", "0" to "No limit"),
                maxMin.toString(),
            ) { maxMin = it.toInt(); Store.sp.edit().putInt("dvr_max_min", maxMin).apply() }
        }
        // Dvr.minFreeMb is in megabytes and Dvr.gb takes bytes, so for example 500 becomes
        // 500,000,000 bytes before formatting.
        Opt(
            "Always stop when free space gets low",
            "Recording refuses to start, and stops by itself, below ${Dvr.gb(Dvr.minFreeMb * 1000000L)} free. Set by your provider.",
            true,
        ) {
            // Plain text with no control, so this limit can't be switched off here.
            Txt("On", 12.sp, C.muted)
        }
    }

    // Recordings already on disk.
    SCard("Your recordings") {
        if (items.isEmpty()) {
            Txt(
                "Nothing recorded yet. Open a live channel, press OK for the menu and choose Record.",
                12.sp, C.muted, lineHeight = 16.sp,
            )
        }
        // Remembered so the formatter is built once and reused across redraws; Locale.US keeps the
        // month names fixed.
        val fmt = remember { SimpleDateFormat("d MMM, HH:mm", Locale.US) }
        for ((i, it) in items.withIndex()) {
            // The title drops the ".ts" ending and turns underscores into spaces, so
            // "News_2100.ts" shows as "News 2100".
            Opt(
                it.file.name.substringBeforeLast(".ts").replace('_', ' '),
                "${Dvr.gb(it.file.length())} · ${fmt.format(Date(it.file.lastModified()))} · ${it.vol.label}",
                i == items.lastIndex,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Btn("Play", { Dvr.play(it) })
                    // The second press on the same row clears sure and deletes; pressing Delete on
                    // another row moves the pending confirmation there.
                    if (sure == it.file.name) {
                        // Deleting takes a second press to confirm.
                        Btn("Delete?", { sure = ""; Dvr.delete(it) }, primary = false, icon = Ic.trash)
                    } else {
                        Btn("Delete", { sure = it.file.name }, primary = false, icon = Ic.trash)
                    }
                }
            }
        }
        if (items.isNotEmpty()) {
            // The total is summed from the current file sizes on every redraw.
            val total = items.sumOf { it.file.length() }
            Txt(
                "Total ${Dvr.gb(total)}. Recordings stay on this device and aren't backed up or synced.",
                11.sp, C.muted, modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
