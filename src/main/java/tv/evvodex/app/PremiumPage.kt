/*
 * Builds the Premium settings page from Sync's shared state. It asks Sync to refresh the status
 * once on entry, then reads Sync.status and Sync.active on every recomposition. While Sync.status
 * is null the status is treated as unknown. The trial and buy offers appear only once the status
 * is known and Premium is off. The trial, redeem and backup actions all report through the one msg
 * state, which is drawn between the cards.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Settings → Premium: the account's status as the panel answers it, a free trial when offered, a key
 * to redeem, the buy link, and the cloud backup (back up, restore, shared with the account).
 */
@Composable
fun PremiumPage() {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // key holds the typed code for both the field and the redeem button. msg is written by the
    // trial, redeem and backup actions and read below the first card.
    val key = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    // Seeded from Sync.shared only once, because remember has no key. Later changes to Sync.shared
    // made elsewhere are not picked up while this page stays composed.
    val shared = remember { mutableStateOf(Sync.shared) }
    // Keyed on Unit, so the refresh runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Sync.refreshStatus() }
    val st = Sync.status
    val on = Sync.active
    SCard("Premium") {
        Txt(
            if (on) "Premium is active on this account." else if (st == null) "Checking\u2026"
            else "Premium isn't active on this account.",
            14.sp, C.text, FontWeight.Medium
        )
        Spacer(Modifier.height(8.dp))
        // All three feature rows take the same on flag, so they switch between lock and check
        // together.
        Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            PremiumBackupIcon(on); Spacer(Modifier.width(10.dp))
            Txt("Cloud backup of favourites and watch history", 13.sp, C.text)
        }
        Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            PremiumRecordingIcon(on); Spacer(Modifier.width(10.dp))
            Txt("Recording live channels", 13.sp, C.text)
        }
        Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            PremiumTimeLimitsIcon(on); Spacer(Modifier.width(10.dp))
            Txt("Time limits for profiles", 13.sp, C.text)
        }
        // With st null the status has not answered yet, so neither offer shows until it has.
        if (!on && st != null) {
            if (st.optBoolean("trial_available")) {
                Spacer(Modifier.height(12.dp))
                PremiumStartTrialButton(scope, msg)
            }
            val buy = st.optString("buy_url")
            // A blank buy_url hides the buy button entirely.
            if (buy.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                PremiumBuyButton(this, ctx, buy)
            }
        }
    }
    if (msg.value.isNotBlank()) {
        Txt(msg.value, 13.sp, C.accent, FontWeight.Medium)
        Spacer(Modifier.height(12.dp))
    }
    if (!on) SCard("Have a key?") {
        Field(key.value, PremiumKeyInput(key), "XXXX-XXXX-XXXX", onSubmit = PremiumRedeemSubmit(scope, key, msg))
        Spacer(Modifier.height(10.dp))
        Btn("Redeem key", PremiumRedeemAction(scope, key, msg))
    }
    SCard("Cloud backup") {
        Txt("Favourites, watch history and settings are backed up to your account every few minutes.",
            12.sp, C.muted, lineHeight = 17.sp)
        // lastAt is passed to Date as milliseconds since the epoch, and zero or less shows
        // "Never". The US locale keeps month names and AM/PM in English whatever the device
        // language is.
        Line("Last backup",
            if (Sync.lastAt > 0) SimpleDateFormat("d MMM yyyy, h:mm a", Locale.US).format(Date(Sync.lastAt)) else "Never")
        Opt("Share with my other devices", "Off keeps this device's backup to itself.", true) {
            PremiumSharedToggle(shared, scope)
        }
        Spacer(Modifier.height(8.dp))
        PremiumPageBackupButtons(scope, msg)
    }
}
