package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
private fun AllowedGroups(p: Profile, onBack: () -> Unit) {
    // Only sections whose source is present are offered. The list is rebuilt when any of the three
    // changes.
    val secs = remember(Repo.xtLive, Repo.xtVod, Repo.xtSeries) {
        listOfNotNull(
            if (Repo.xtLive != null) "live" to "Live TV" else null,
            if (Repo.xtVod != null) "vod" to "Movies" else null,
            if (Repo.xtSeries != null) "series" to "Shows" else null
        )
    }
    // This falls back to "live" when no section exists, so the fetch and the list still have a
    // key.
    var sec by remember { mutableStateOf(secs.firstOrNull()?.first ?: "live") }
    var loading by remember { mutableStateOf(false) }
    // Keyed on sec, so each section starts again at 60 rows.
    var limit by remember(sec) { mutableStateOf(60) }
    // allowSet is remembered on (sec, tick), so each setAllow call must bump tick or the ticks on
    // screen stay stale.
    var tick by remember { mutableStateOf(0) }

    // Fetch the section's groups once if nothing is cached for it yet
    LaunchedEffect(sec, Repo.sys?.id) {
        // A non-empty cache skips the fetch. The effect is keyed on the playlist id, so switching
        // playlists checks again.
        if (CatPrefs.raw(sec).isNotEmpty()) return@LaunchedEffect
        loading = true
        try {
            when (sec) {
                "live" -> Repo.loadLive()
                "vod" -> Repo.loadMovies()
                else -> Repo.loadShows()
            }
        } catch (e: Exception) {
            // a failed load only ends the spinner
        }
        // This runs after the catch, so a failed load still clears the flag.
        loading = false
    }

    // Adult-named groups are dropped here, so the list, the count and Allow all/none never include
    // them.
    val all = CatPrefs.ordered(sec).filter { !CatPrefs.isAdultName(it.name) }
    val allowed = remember(sec, tick) { Profiles.allowSet(p.id, sec) }

    PCard("Allowed groups for ${if (p.name.isBlank()) "this profile" else p.name}") {
        Txt(
            "Tick the groups this profile may open. Groups with adult names never show. The choice is saved for each playlist.",
            12.sp, C.Muted, lineHeight = 17.sp
        )
        Spacer(Modifier.height(10.dp))
        FlowRowCompat {
            secs.forEach { (key, label) ->
                Btn(label, { sec = key })
            }
        }
        Spacer(Modifier.height(10.dp))
        FlowRowCompat {
            Btn("Allow all", {
                // This only touches the ids listed in this section. Other sections and hidden
                // adult groups keep their state.
                Profiles.setAllow(p.id, sec, all.map { it.id }, true)
                tick++
            })
            Btn("Allow none", {
                Profiles.setAllow(p.id, sec, all.map { it.id }, false)
                tick++
            })
        }
        Spacer(Modifier.height(6.dp))
        // Only listed groups are counted, so stored ids outside this list never raise the count.
        Txt("${all.count { it.id in allowed }} of ${all.size} allowed", 12.sp, C.Text, FontWeight.SemiBold)
    }

    // The loading text only shows while the list is still empty. A refetch over cached groups
    // stays silent.
    if (loading && all.isEmpty()) {
        Txt("Loading groups…", 13.sp, C.Muted, modifier = Modifier.padding(8.dp))
    } else if (all.isEmpty()) {
        Txt("No groups from your provider yet.", 13.sp, C.Muted, modifier = Modifier.padding(8.dp))
    }

    PCard(null) {
        // Rows are rendered in pages of 60. With 150 groups the button reads 90 left, then 30
        // left, and disappears at 180.
        all.take(limit).forEach { cat ->
            val on = cat.id in allowed
            FocusBox(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                RoundedCornerShape(10.dp),
                {
                    // `on` is read at composition, so one press always stores the opposite of what
                    // the row shows. It is saved at once, not on Save or Cancel.
                    Profiles.setAllow(p.id, sec, listOf(cat.id), !on)
                    tick++
                },
                bg = Color(0x0DFFFFFF)
            ) {
                Txt((if (on) "✓  " else "") + cat.name, 13.sp, if (on) C.Text else C.Muted)
            }
        }
        if (all.size > limit) {
            Spacer(Modifier.height(8.dp))
            Btn("Show more (${all.size - limit} left)", { limit += 60 }, Modifier, false)
        }
    }
    BtnGo("Done", onBack, Modifier, Ic.Check)
    Spacer(Modifier.height(20.dp))
}

@Composable
private fun PCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(C.Panel, shape)
            .border(1.dp, C.Line, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        if (title != null) {
            // Locale.ROOT keeps the upper-casing the same whatever the device language.
            Txt(title.uppercase(Locale.ROOT), 11.sp, C.Muted, FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
        }
        content()
    }
    // The gap sits outside the card, so every card is followed by 12 dp.
    Spacer(Modifier.height(12.dp))
}

@Composable
private fun ProfileEditor(start: Profile, isNew: Boolean, onDone: () -> Unit) {
    // The draft is keyed on start.id, so opening another profile resets it. For the main profile
    // these three fields come from the shared prefs, not the stored Profile.
    var p by remember(start.id) {
        // The main profile keeps these three settings in the shared prefs
        mutableStateOf(
            if (start.main) start.copy(
                rl = Store.sp.getBoolean("resume_last", true),
                ha = Store.sp.getBoolean("hide_all", true),
                pic = Store.sp.getInt("pic", 0)
            ) else start
        )
    }
    var allowing by remember { mutableStateOf(false) }
    val nameFr = remember { FocusRequester() }
    var inActions by remember { mutableStateOf(false) }

    fun commit() {
        // The name is trimmed here. trySave already rejected a name that is blank or only spaces.
        val saved = p.copy(name = p.name.trim())
        if (saved.main) {
            // The main profile's shared prefs are written before the profile is saved and before
            // applyLook runs.
            Store.sp.edit()
                .putBoolean("resume_last", saved.rl)
                .putBoolean("hide_all", saved.ha)
                .putInt("pic", saved.pic)
                .apply()
        }
        Profiles.save(saved)
        if (saved.main) {
            Profiles.applyLook()
            // The bump follows the hide_all write, so whatever watches hideAllVer reads the new
            // value.
            Store.hideAllVer++
        }
        Nav.toast = if (isNew) "${saved.name} added" else "Saved"
        // This fires only on the add that brings the count to two, and only while ask-at-start is
        // off.
        if (isNew && Profiles.defs.size == 2 && !Profiles.askAtStart()) {
            Profiles.askPrompt = true
        }
        onDone()
    }

    fun trySave() {
        if (p.name.isBlank()) {
            Nav.toast = "Give the profile a name first"
            return
        }
        // A restricted non-main profile needs a PIN to exist. commit is handed to Parental.setup
        // rather than called here.
        if (!p.main && p.score > 0 && !Parental.hasPin()) {
            Nav.toast = "Choose a PIN — it is needed to leave a restricted profile."
            Parental.setup { commit() }
            return
        }
        commit()
    }

    fun lock(k: String, go: () -> Unit) {
        if (Profiles.can(k)) go() else Profiles.premiumToast()
    }

    // The group picker replaces the whole editor. Unsaved edits in p survive because `p` and
    // `allowing` live in this composable.
    if (allowing) {
        AllowedGroups(p) { allowing = false }
        return
    }

    AutoFocus(nameFr, start.id)
    val canKids = Profiles.can("kids")
    val canLim = Profiles.can("limits")
    Profiles.can("prefs")

    PCard("Profile") {
        Box(Modifier.focusRequester(nameFr)) {
            PickField(p.name, { p = p.copy(name = it) }, "Name", ImeAction.Done, hint = "Name")
        }
        Spacer(Modifier.height(10.dp))
        Txt("Colour", 12.sp, C.Muted, FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        FlowRowCompat {
            Profiles.PALETTE.forEachIndexed { i, col ->
                FocusBox(Modifier.size(32.dp), CircleShape, { p = p.copy(c = i) }, bg = col) {}
            }
        }
        if (!p.main && Profiles.shown("kids")) {
            Spacer(Modifier.height(12.dp))
            Opt(
                "Type",
                if (canKids) "Full access, Teen (no Settings, adult groups hidden) or Kids (only the groups you allow). Leaving Teen or Kids needs your PIN."
                else "Teen and Kids profiles are a Premium feature.",
                true
            ) {
                // Without Premium the buttons stay visible but only show the toast.
                listOf("full" to "Full access", "teen" to "Teen", "kids" to "Kids").forEach { (key, label) ->
                    Btn(label, { if (canKids) p = p.copy(preset = key) else Profiles.premiumToast() })
                }
            }
        }
    }

    if (!p.main && Profiles.shown("kids")) {
        PCard("What this profile can do") {
            Opt("Can open Settings", "Off hides Settings and VPN, so nothing can be changed from this profile.") {
                Btn(if (p.settings) "On" else "Off", { p = p.copy(settings = !p.settings) })
            }
            Opt("Can send requests and reports", "Title requests, channel reports and problem reports.") {
                Btn(if (p.requests) "On" else "Off", { p = p.copy(requests = !p.requests) })
            }
            Opt(
                "Hide adult-named groups",
                "A safety net: groups named XXX, Adult, 18+ and similar never show, whatever else is allowed."
            ) {
                Btn(if (p.hideAdult) "On" else "Off", { p = p.copy(hideAdult = !p.hideAdult) })
            }
            Opt(
                "Only the groups I allow",
                "Everything outside the allow-list is hidden, including from Search, Favourites, Recent and Sports.",
                !p.w
            ) {
                Btn(if (p.w) "On" else "Off", { p = p.copy(w = !p.w) })
            }
            if (p.w) {
                Opt("Search can reach the whole playlist", "Leave off so Search only finds allowed groups.") {
                    Btn(if (p.searchAll) "On" else "Off", { p = p.copy(searchAll = !p.searchAll) })
                }
                Opt("Allowed groups", "Choose what this profile can see in Live TV, Movies and Shows.", true) {
                    Btn("Choose", { allowing = true })
                }
            }
        }
    }

    if (!p.main && Profiles.shown("kids") && Ratings.on()) {
        PCard("Age limit") {
            Txt(
                "Movies and shows above the limit disappear from every list, search, Recent and Continue watching. Every title page shows its age badge. Live TV also follows it when the guide sends a rating — the allowed groups above stay the real protection for live channels.",
                12.sp, C.Muted, lineHeight = 17.sp
            )
            Spacer(Modifier.height(10.dp))
            Txt("Movies up to", 12.sp, C.Muted, FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            FlowRowCompat {
                // The ladder index is stored as ma. aged marks that a limit was chosen, and
                // summary only shows limits when it is set.
                Ratings.ladder("movie").forEachIndexed { i, label ->
                    Btn(label, { p = p.copy(ma = i, aged = true) })
                }
            }
            Spacer(Modifier.height(10.dp))
            Txt("Shows up to", 12.sp, C.Muted, FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            FlowRowCompat {
                Ratings.ladder("show").forEachIndexed { i, label ->
                    Btn(label, { p = p.copy(ta = i, aged = true) })
                }
            }
            Spacer(Modifier.height(6.dp))
            Opt(
                "Allow titles with no rating",
                "Off (recommended): a title nobody has rated stays hidden. On: it shows like any other.",
                true
            ) {
                Btn(if (p.unrated) "On" else "Off", { p = p.copy(unrated = !p.unrated) })
            }
        }
    }

    if (Profiles.shown("limits")) {
        PCard("Time") {
            Opt(
                "Daily limit",
                if (canLim) "Playback stops when the day's time is used. Your PIN adds more."
                else "Time limits are a Premium feature."
            ) {
                Btn(if (p.lim > 0) "${p.lim} min" else "Off", {
                    // The limit cycles in 30-minute steps: Off, 30, 60 … 240, then Off again. Any
                    // value at or above 240 wraps to Off.
                    lock("limits") { p = p.copy(lim = if (p.lim >= 240) 0 else p.lim + 30) }
                })
            }
            // Both times are minutes after midnight. -1 in either one means bedtime is off.
            val bed = p.bs >= 0 && p.be >= 0
            Opt("Bedtime", "The profile rests overnight.", !bed) {
                Btn(if (bed) "On" else "Off", {
                    lock("limits") {
                        // The default is 1200 to 420, which is 20:00 to 07:00.
                        p = if (bed) p.copy(bs = -1, be = -1) else p.copy(bs = 20 * 60, be = 7 * 60)
                    }
                })
            }
            if (bed) {
                Opt("Starts") {
                    // This wraps at 1440. 1410 (23:30) plus 30 gives 0 (00:00).
                    Btn(Profiles.clockText(p.bs), { p = p.copy(bs = (p.bs + 30) % (24 * 60)) })
                }
                Opt("Ends", null, true) {
                    Btn(Profiles.clockText(p.be), { p = p.copy(be = (p.be + 30) % (24 * 60)) })
                }
            }
        }
    }

    PCard("When it starts") {
        Opt("Opens on") {
            Profiles.OPENS.forEach { (key, label) ->
                Btn(label, { p = p.copy(opens = key) })
            }
        }
        Opt("Start on the last channel", "Opens the channel this profile was watching.", true) {
            Btn(if (p.rl) "On" else "Off", { p = p.copy(rl = !p.rl) })
        }
    }

    if (Profiles.shown("prefs")) {
        PCard("Viewing") {
            Txt("Audio language", 12.sp, C.Muted, FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            FlowRowCompat {
                Profiles.LANGS.forEach { (code, label) ->
                    Btn(label, { p = p.copy(audio = code) })
                }
            }
            Spacer(Modifier.height(10.dp))
            Txt("Subtitles / closed captions (hidden unless you pick a language)", 12.sp, C.Muted, FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            FlowRowCompat {
                Profiles.LANGS.forEach { (code, label) ->
                    Btn(label, { p = p.copy(subs = code) })
                }
            }
            Spacer(Modifier.height(6.dp))
            Opt("Picture shape") {
                Profiles.PICS.forEachIndexed { i, label ->
                    Btn(label, { p = p.copy(pic = i) })
                }
            }
            Opt("Guide row size") {
                Profiles.ROWS.forEachIndexed { i, label ->
                    Btn(label, { p = p.copy(rowSize = i) })
                }
            }
            Opt("Hide “All channels”", "Starts the Live guide on your own groups.", true) {
                Btn(if (p.ha) "On" else "Off", { p = p.copy(ha = !p.ha) })
            }
        }
    }

    Row(
        Modifier
            .padding(top = 4.dp)
            .onFocusChanged { inActions = it.hasFocus },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BtnGo("Save", { trySave() }, Modifier, Ic.Check)
        // Cancel and Delete only take focus while focus is already inside this row
        Btn("Cancel", { onDone() }, Modifier.focusProperties { canFocus = inActions }, false)
        if (!isNew && !p.main) {
            Btn(
                "Delete profile",
                { Profiles.deleteAsk = start },
                Modifier.focusProperties { canFocus = inActions },
                false,
                Ic.Trash
            )
        }
    }
    Spacer(Modifier.height(20.dp))
}

@Composable
fun ProfileMenuScreen() {
    val fr = remember { FocusRequester() }
    AutoFocus(fr)
    val cur = Profiles.cur
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Profiles.Avatar(cur, 72.dp)
        Spacer(Modifier.height(12.dp))
        Txt(cur.name, 22.sp, C.Text, FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // `w` alone decides the label, so a profile with `w` off always reads Teen here.
        Txt(if (cur.w) "Kids profile" else "Teen profile", 12.sp, C.Muted)
        Spacer(Modifier.height(20.dp))
        if (Profiles.defs.size > 1) {
            Btn("Switch profile", { Profiles.askPrompt = true }, Modifier.focusRequester(fr), icon = Ic.Eye)
        }
        Spacer(Modifier.height(10.dp))
        Txt(
            "A grown-up's PIN is needed to open a profile with more access.",
            11.sp, C.Muted, align = TextAlign.Center
        )
    }
}

@Composable
fun ProfilesPage() {
    val ver = Profiles.ver
    var draft by remember { mutableStateOf<Profile?>(null) }
    var isNew by remember { mutableStateOf(false) }
    var lastId by remember { mutableStateOf<String?>(null) }
    // Focus requesters are kept per profile id across recompositions so the row just edited can
    // get focus back.
    val rowFrs = remember { mutableMapOf<String, FocusRequester>() }

    fun startNew() {
        // This picks the lowest palette index not in use. With {0, 1, 3} used it gives 2. When
        // every colour is taken it gives 0.
        val used = Profiles.defs.map { it.c }.toSet()
        val id = Profiles.newId()
        // First palette colour no other profile uses yet
        val colour = (0 until Profiles.PALETTE.size).firstOrNull { it !in used } ?: 0
        draft = Profile(id = id, name = "", c = colour, created = System.currentTimeMillis())
        isNew = true
    }

    LaunchedEffect(Profiles.wantNew) {
        if (Profiles.wantNew) {
            // The flag is cleared first, so one request opens at most one editor. Above the cap or
            // without Premium it is dropped silently.
            Profiles.wantNew = false
            if (Profiles.can("profiles") && Profiles.defs.size < 8) {
                startNew()
            }
        }
    }

    // Close the editor when the profile being edited is gone
    LaunchedEffect(ver) {
        val d = draft
        // A new draft is not in defs until saved, so it is exempt. Only an existing profile
        // deleted elsewhere closes the editor.
        if (d != null && !isNew && Profiles.defs.none { it.id == d.id }) {
            draft = null
        }
    }

    val d = draft
    if (d != null) {
        // onDone closes the editor whether or not anything was saved.
        ProfileEditor(d, isNew) { draft = null }
        return
    }

    PCard("Profiles") {
        Txt(
            "Give everyone their own favourites, watch history and settings. Kids profiles show only the groups you allow and need a PIN to leave.",
            12.sp, C.Muted, lineHeight = 17.sp
        )
        Spacer(Modifier.height(10.dp))
        for (profile in Profiles.defs) {
            val fr = rowFrs.getOrPut(profile.id) { FocusRequester() }
            FocusBox(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .focusRequester(fr),
                RoundedCornerShape(12.dp),
                {
                    lastId = profile.id
                    draft = profile
                    isNew = false
                },
                bg = C.Panel2
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Profiles.Avatar(profile, 40.dp)
                    Spacer(Modifier.size(12.dp))
                    Column {
                        Txt(profile.name, 15.sp, C.Text, FontWeight.SemiBold)
                        Txt(summary(profile), 12.sp, C.Muted)
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        FlowRowCompat {
            // There are at most eight profiles, the same cap the wantNew request checks.
            if (Profiles.defs.size < 8) {
                Btn("Add profile", { if (Profiles.can("profiles")) startNew() else Profiles.premiumToast() })
            }
        }
    }
    if (Profiles.defs.size > 1) {
        PCard("When the app starts") {
            Opt("Ask who is watching", "Shows the profile picker when the app opens.", true) {
                Btn(if (Profiles.askAtStart()) "On" else "Off", { Profiles.setAskAtStart(!Profiles.askAtStart()) })
            }
        }
    }
    // This must come after the loop above, which creates the requesters. Focus returns to the last
    // opened row, or else the first one.
    val focusTarget = rowFrs[lastId] ?: Profiles.defs.firstOrNull()?.let { rowFrs[it.id] }
    if (focusTarget != null) {
        AutoFocus(focusTarget, lastId)
    }
    PCard("Remove profiles") {
        Txt("Open a profile and choose Delete profile.", 12.sp, C.Muted)
    }
}

/**
 * The parts are joined with a dot, e.g. "Teen  ·  90 min a day".
 */
private fun summary(p: Profile): String {
    val parts = buildList {
        add(if (p.main) "Main profile" else presetLabel(p))
        if (Ratings.on() && p.aged) {
            add("up to ${Ratings.ladderName("movie", p.ma)} / ${Ratings.ladderName("show", p.ta)}")
        }
        // Time details are listed only while limits apply.
        if (Profiles.applies("limits")) {
            if (p.lim > 0) add("${p.lim} min a day")
            if (p.bs >= 0 && p.be >= 0) add("bedtime ${Profiles.clockText(p.bs)}")
        }
    }
    return parts.joinToString("  ·  ")
}

/**
 * Any other preset value reads as Custom.
 */
private fun presetLabel(p: Profile): String = when (p.preset) {
    "full" -> "Full access"
    "teen" -> "Teen"
    "kids" -> "Kids"
    else -> "Custom"
}
