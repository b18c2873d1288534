/*
 * Chooses and draws the Settings tab. Three early returns can hand the whole tab to another screen
 * before the normal flow runs. Otherwise the page list from settingsPages is checked against
 * Nav.settingsPage, and the layout splits on Env.tv: a fixed menu beside the page on TV, and on
 * phones either the menu or one page through PhonePage. SettingsMenu and PhonePage's back action
 * write Nav.settingsPage, Nav.inboxWant and Nav.vpnOnly, which steer the next composition.
 * SettingsPage maps a page key to its page composable.
 */
package tv.evvodex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tab 4 (More on phones, Settings on TV). Opens on the page Nav.settingsPage names (the first
 * one on TV when none), Messages while Nav.inboxWant holds, the VPN page alone when the rail's
 * VPN or a required VPN opened it (Nav.vpnOnly). A profile without Settings gets its profile
 * card; protected Settings ask for the PIN first. The sign-out question is the shell's.
 */
@Composable
fun SettingsScreen(onSignOut: () -> Unit) {
    // The checks run in this order, so a VPN-only request shows the VPN page even for a profile
    // without Settings or with Settings locked.
    if (Nav.vpnOnly) { PhonePage("Vpn", "VPN"); return }
    if (!Profiles.canSettings) { ProfileMenuScreen(); return }
    if (Parental.on && Parental.lockSettings && !Parental.unlocked()) { SettingsLockedScreen(); return }
    // A notice opened from outside (Nav.openMessages) lands on Messages
    LaunchedEffect(Nav.inboxWant) { if (Nav.inboxWant) Nav.settingsPage = "Messages" }
    val pages = settingsPages()
    // A key not in the current list becomes null. For example, "Vpn" after Vpn.available() turns
    // false makes TV show the first page and phones show the menu.
    val page = Nav.settingsPage?.takeIf { p -> pages.any { it.first == p } }
    // pages.first() cannot fail here, since settingsPages always adds Account first.
    if (Env.tv) Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(240.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Txt("Settings", 22.sp, ThemeColors.text, FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // The menu highlights the same fallback page that the right pane draws, so selection
            // and content agree.
            SettingsMenu(pages, page ?: pages.first().first)
            SideRow("Sign out", false, onClick = SettingsSignOutTvAction)
        }
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(20.dp)) {
            SettingsPage(page ?: pages.first().first)
        }
    } else if (page == null) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Txt("More", 22.sp, ThemeColors.text, FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            SettingsMenu(pages, null)
            SideRow("Clear cache", false, onClick = settingsClearAskAction)
            SideRow("Sign out", false, onClick = SettingsSignOutPhoneAction)
        }
    } else PhonePage(page, pages.first { it.first == page }.second)
}

/** One page alone; on phones with a way back to the list (Back or the title button). */
@Composable
private fun PhonePage(page: String, label: String) {
    // Clearing all three flags leaves Messages and VPN-only mode together, so the next composition
    // shows the menu instead of being pulled back to the same page.
    val back = { Nav.settingsPage = null; Nav.inboxWant = false; Nav.vpnOnly = false }
    // Enabled only while nothing plays and no detail is open, so this handler takes Back just when
    // neither of those screens is up.
    if (!Env.tv) BackHandler(Nav.play == null && Nav.detail == null, back)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(if (Env.tv) 20.dp else 16.dp)) {
        if (!Env.tv) {
            Btn(label, back, primary = false, icon = Ic.back)
            Spacer(Modifier.height(12.dp))
        }
        SettingsPage(page)
    }
}

/** The pages this account and profile have: key (Nav.settingsPage) to label. */
private fun settingsPages(): List<Pair<String, String>> = buildList {
    // Insertion order is the menu order, and Account is always added first, which the fallbacks in
    // SettingsScreen rely on.
    add("Account" to "Account"); add("Playback" to "Playback")
    if (Repo.feature("profiles")) add("Profiles" to "Profiles")
    add("Groups" to "Playlist groups"); add("Parental" to "Parental control")
    add("Messages" to "Messages")
    if (Repo.feature("tutorials")) add("Tutorials" to "Tutorials")
    add("Premium" to "Premium"); add("Recordings" to "Recordings")
    if (Vpn.available()) add("Vpn" to "VPN")
    add("About" to "About")
}

@Composable
private fun SettingsMenu(pages: List<Pair<String, String>>, sel: String?) {
    // Each row's click also clears inboxWant, so a pending Messages request does not pull the tab
    // back to Messages the next time SettingsScreen's effect runs.
    pages.forEach { (k, label) ->
        SideRow(label, k == sel, onClick = { Nav.settingsPage = k; Nav.inboxWant = false })
    }
}

@Composable
private fun SettingsPage(page: String) {
    // There is no else branch, so an unknown key draws nothing. Keys coming from settingsPages
    // always match a case.
    when (page) {
        "Account" -> AccountPage()
        "Playback" -> PlaybackPage()
        "Profiles" -> ProfilesPage()
        "Groups" -> GroupsPage()
        "Parental" -> ParentalPage()
        "Messages" -> MessagesPage()
        "Tutorials" -> TutorialsPage()
        "Premium" -> PremiumPage()
        "Recordings" -> RecordingsPage()
        "Vpn" -> VpnPage()
        "About" -> AboutPage()
    }
}

@Composable
private fun AccountPage() {
    SCard("Account") {
        SettingsSystemsCard()
        Spacer(Modifier.height(12.dp))
        Btn("Sign out", AccountPageSignOut, primary = false, icon = Ic.logout)
    }
}

@Composable
private fun PlaybackPage() {
    // Each control's state is read from Store once, when the page first composes. The segments and
    // toggles below write through these states.
    val fmt = remember { mutableStateOf(Store.liveFormat) }
    val refresh = remember { mutableStateOf(Store.refreshH) }
    val resume = remember { mutableStateOf(Store.resumeLast) }
    val hideAll = remember { mutableStateOf(Store.hideAll) }
    SCard("Playback") {
        Opt("Live stream format", "Try the other one when channels stutter or do not start.") { PlaybackFormatSegment(fmt) }
        Opt("Refresh lists every", "Channels, movies, shows and the guide are reloaded when older.") { PlaybackRefreshSegment(refresh) }
        Opt("Resume the last channel", "Start playing the last live channel when the app opens.") { PlaybackResumeToggle(resume) }
        Opt("Hide \u201cAll channels\u201d", null, true) { PlaybackHideAllToggle(hideAll) }
    }
    // Shows 0.0 MB until the first measurement finishes.
    var disk by remember { mutableLongStateOf(0L) }
    // Measured again after each refresh or clear
    LaunchedEffect(Repo.refreshing) { disk = playbackDiskSize() }
    SCard("Storage") {
        // disk is divided by 1,048,576; read as bytes, 5,242,880 shows as "5.0 MB". format uses
        // the default locale, so some devices show a decimal comma.
        Line("Saved lists and guide", "%.1f MB".format(disk / 1048576.0), true)
        Spacer(Modifier.height(10.dp))
        ComposableSingletonsSettingsKt.clearCacheButton()
    }
}
