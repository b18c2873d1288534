/*
 * Keeps the viewing profiles in shared preferences, tracks which one is active, and drives
 * per-profile time locks, feature gating and the picker and editor screens. Each definition is
 * stored as a "pfdef_<id>" JSON string. reload() parses these into the observable defs list and
 * bumps ver, and cur resolves the active profile from defs, falling back to the main one.
 * Per-profile keys get the sfx suffix ("@p" plus id, empty for main), which is how delete and
 * wipeLocal find what to drop. select() switches profile and resets player, navigation and version
 * counters so keyed screens recompose. The composables read this shared state, and the editor
 * commits a draft copy through save.
 */
package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Process-wide singleton whose fields are Compose snapshot state, so any composable that reads
 * ver, activeId, picking, lockout or the dialog flags recomposes when they change.
 */
object Profiles {
  // Avatar and accent colours, indexed by Profile.c.
  val PALETTE: List<Color> = listOf(
    0xFF7C5CFF, 0xFF18D2FF, 0xFF2EE59D, 0xFFF5A524, 0xFFFF4FA3, 0xFFE5484D, 0xFF3E8BFF, 0xFF8A8FA8
  ).map { Color(it) }
  val LANGS = listOf("" to "Auto",
      "en" to "English", "es" to "Spanish", "fr" to "French",
      "de" to "German", "it" to "Italian", "pt" to "Portuguese",
      "ar" to "Arabic", "hi" to "Hindi", "tr" to "Turkish",
      "pl" to "Polish", "nl" to "Dutch", "ru" to "Russian")
  /**
   * Upper bound on profiles: PickerBody hides the add tile once defs reaches it, and ProfilesPage
   * checks the same count of 8 before starting a new draft.
   */
  const val MAX = 8
  /**
   * The SupervisorJob keeps one failed launched check from cancelling the scope or its other
   * children, and Main.immediate lets those coroutines write Compose state directly.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Filled only by reload(), with the main profile first and the rest sorted by name.
   */
  val defs = mutableStateListOf<Profile>()
  /** Bumps whenever any profile's state changes — observe it to recompose. */
  var ver by mutableIntStateOf(0)
  /**
   * Persisted under "pf_active"; init, begin and reload reset it to "main" whenever it names no
   * loaded definition.
   */
  var activeId by mutableStateOf("main")
  /** Bumps on every profile switch, so screens keyed to it recompose cleanly. */
  var epoch by mutableIntStateOf(0)
  /** True while the profile picker is up. */
  var picking by mutableStateOf(false)
  /** Non-empty while content is locked; holds the lock reason. */
  var lockout by mutableStateOf("")
  /** Set when the user asks to add a new profile. */
  var wantNew by mutableStateOf(false)
  /** TRUE while the REMOVE-ALL confirmation dialog is up. */
  var removeAllAsk by mutableStateOf(false)
  /** Non-null while the DELETE confirmation dialog is up for that profile. */
  var deleteAsk by mutableStateOf<Profile?>(null)
  /**
   * Set by the editor's commit when a newly added profile brings the count to two while
   * ask-at-start is off; Host then shows AskPrompt.
   */
  var askPrompt by mutableStateOf(false)
  /** The profile waiting for a PIN and what to run once it is switched to. */
  var pinFor by mutableStateOf<Pair<Profile, () -> Unit>?>(null)

  val sp get() = Store.sp

  /**
   * Reads ver so callers also recompose on profile edits; true only when the profiles feature
   * isn't off and there are at least two definitions.
   */
  val multi: Boolean get() {
    ver
    return enabled && defs.size > 1
  }
  /** Feature modes: the signed config wins, the cached copy in prefs is the fallback.
   *  Each is "off" | "base" | "premium". */
  private fun modes(): JSONObject? {
    // A profile_features object in Repo.config takes priority; otherwise the cached "pf_modes"
    // string is parsed, and an empty or malformed value throws inside runCatching and yields null.
    Repo.config?.optJSONObject("profile_features")?.let { return it }
    return runCatching { JSONObject(sp.getString("pf_modes", "") ?: "") }.getOrNull()
  }
  /**
   * Any value other than the three known modes, or a missing key, falls back to "base". For
   * example, with {"kids":"premium"}, mode("kids") is "premium" and mode("limits") is "base".
   */
  fun mode(k: String) = (modes()?.optString(k))?.takeIf { it == "base" || it == "premium" || it == "off" } ?: "base"
  /** Shown to the user (anything but off). */
  fun shown(k: String) = mode(k) != "off"
  /** Enforced for the current profile (anything but off). */
  fun applies(k: String) = mode(k) != "off"
  /** Usable by the current profile (off is never usable). */
  fun can(k: String): Boolean {
    // Example: mode "premium" is usable only when premium is true, so with no Sync and no premium
    // state flag can() returns false; "base" is always usable.
    return when (mode(k)) { "off" -> false; "premium" -> premium; else -> true }
  }
  /** Premium flag from the last profiles/state response. */
  private var stPremium by mutableStateOf(false)
  /**
   * True when Sync is active or the last profiles/state response reported premium.
   */
  val premium get() = Sync.active || stPremium
  /** Show the profile picker at launch. */
  fun askAtStart() = sp.getString("pfcfg_ask", "0") == "1"
  /** True when reporting is allowed for the current profile. */
  val canReport get() = cur.r
  /** Change the ask-at-start preference. */
  fun setAskAtStart(v: Boolean) { sp.edit().putString("pfcfg_ask", if (v) "1" else "0").apply(); ver++ }
  /**
   * Same condition as multi plus the stored preference; Host reads it once per shell change to
   * open the picker at launch.
   */
  fun startsAsking() = enabled && defs.size > 1 && askAtStart()
  /** Row height for buttons/rows, in dp. */
  val rowDp get() = if (!applies("prefs")) 46 else when (cur.gl) { 1 -> 56; 2 -> 38; else -> 46 }
  /** Allows, per section, every category that isn't clock-locked and isn't adult-named. */
  fun copyFromLocks(pid: String) {
    // The blocked set is read with the current profile's sfx, while the result is written into
    // pid's allow set, one write per section.
    for (k in listOf("live", "vod", "series")) {
      // The same per-profile key CatPrefs keeps its locks under.
      val blocked = Store.set("clock_" + k + "_" + CatPrefs.sid() + sfx)
      setAllow(pid, k, CatPrefs.raw(k).filter { it.id !in blocked && !CatPrefs.isAdultName(it.name) }.map { it.id }.toSet())
    }
  }
  /**
   * Cleared by select on every profile switch.
   */
  var warned = false
  var fails = 0
  var lockUntil = 0L
  /**
   * Elapsed-realtime deadline; until it passes, lockReason reports no lock. select resets it to 0.
   */
  var overrideUntil = 0L
  /** Switches to p, asking for the PIN when needed, then runs then. */
  fun request(p: Profile, then: () -> Unit = {}) {
    // Reason computed for the target profile, used in the toast for both the same-profile and
    // other-profile paths.
    val locked = lockReasonOf(p)
    // For the active profile, the current lockout decides rather than p's own reason: the picker
    // closes and then runs only when nothing is locked.
    if (p.id == activeId) { // re-selecting the current one
      if (lockout.isEmpty()) { picking = false; then() } else Nav.toast = p.name + ": " + locked + " \u2014 not available right now."
      return
    }
    if (locked.isNotEmpty()) { Nav.toast = p.name + ": " + locked + " \u2014 not available right now."; return }
    // The switch is parked in pinFor, so Host mounts PinDialog with the continuation; neither
    // select nor then runs here.
    if (needsPin(p)) { pinFor = p to then; return }
    picking = false
    select(p.id)
    then()
  }
  /** A PIN is needed to move to a profile with a lower score than the current one. */
  private fun needsPin(p: Profile) =
    Parental.hasPin() && p.id != activeId && cur.score > 0 && p.score < cur.score
  val canSettings get() = cur.s
  /**
   * reload always adds a main profile, so the fresh fallback only matters before the first reload.
   */
  private fun mainDef() = defs.firstOrNull { it.main } ?: Profile("main", "Main")
  /**
   * When the profiles feature is off, activeId is ignored and the main definition is always
   * returned.
   */
  val cur: Profile get() {
    ver // read so callers follow profile changes
    return (if (enabled) defs.firstOrNull { it.id == activeId } else null) ?: mainDef()
  }
  val enabled get() = mode("profiles") != "off"
  val sfx get() = if (cur.main) "" else "@p" + cur.id
  fun k(base: String) = base + sfx

  /**
   * Lighter than begin: it only loads definitions and restores the saved active id, with no look,
   * counters or network check.
   */
  fun init() {
    reload()
    activeId = sp.getString("pf_active", "main") ?: "main"
    if (defs.none { it.id == activeId }) activeId = "main"
  }

  /**
   * Full start-up path: it restores the active profile, caches the config's feature modes for
   * offline use, applies the accent and picture, and starts the background check.
   */
  fun begin() {
    reload()
    activeId = sp.getString("pf_active", "main") ?: "main"
    if (defs.none { it.id == activeId }) activeId = "main"
    Repo.config?.optJSONObject("profile_features")?.let { sp.edit().putString("pf_modes", it.toString()).apply() }
    applyLook()
    CatPrefs.ver++; epoch++
    scope.launch { profilesBeginCheck() }
    val cur = cur
    // A non-zero start tab jumps straight to that tab and marks the app as launched; with profiles
    // disabled the main profile's tab is ignored here.
    if (cur.st != 0 && enabled) {
      Nav.tab = cur.st
      Nav.launched = true
    }
  }

  fun reload() {
    // Only "pfdef_" entries with non-blank string values count, so a definition blanked by delete
    // disappears. A null from Profile.parse is dropped by mapNotNull.
    val list = sp.all.entries.mapNotNull { (k, v) ->
      if (!k.startsWith("pfdef_") || v !is String || v.isBlank()) null
      else Profile.parse(k.replaceFirst("pfdef_", ""), v)
    }.toMutableList()
    // Guarantees a main profile even when none is stored, so cur and mainDef always find one after
    // a reload.
    if (list.none { it.main }) list += Profile("main", "Main", c = 0, t = 0L)
    // false sorts before true, so the main profile comes first and the others follow
    // alphabetically by name.
    list.sortWith(compareBy<Profile>({ !it.main }, { it.name }))
    defs.clear()
    defs += list
    // Bumped after the list is replaced, so observers of ver see the new contents.
    ver++
    if (defs.none { it.id == activeId }) activeId = "main"
  }

  /**
   * Writes the JSON definition, then reloads so defs and cur reflect it before the category and
   * hide-all counters force dependent views to refresh.
   */
  fun save(p: Profile) { sp.edit().putString("pfdef_" + p.id, p.json()).apply(); reload(); CatPrefs.ver++; Store.hideAllVer++ }
  /**
   * The main profile can never be deleted; the call returns without touching anything.
   */
  fun delete(id: String) {
    if (id == "main") return
    // Every key ending in "@p"+id is removed, which includes allow sets such as
    // "pfallow_live_<sid>@p<id>". The definition is blanked and the usage counter removed in the
    // same editor, committed by one apply.
    sp.edit().apply { sp.all.keys.filter { it.endsWith("@p" + id) }.forEach { remove(it) } }
      .putString("pfdef_" + id, "").remove("pfuse_" + id).apply()
    val wasActive = activeId == id
    reload()
    // Deleting the active profile moves to main only after reload, because select ignores ids not
    // in defs.
    if (wasActive) select("main")
    CatPrefs.ver++
  }

  /** Switches the active profile and resets the per-profile UI state. */
  fun select(id: String) {
    // An unknown id is ignored, leaving the active profile and all UI state unchanged.
    if (defs.none { it.id == id }) return
    activeId = id
    sp.edit().putString("pf_active", id).apply()
    // Per-profile lock state starts fresh, so an override granted on one profile never carries
    // over.
    lockout = ""; overrideUntil = 0L; warned = false
    Player.stop(); Nav.play = null; Nav.detail = null; Nav.liveId = 0; Nav.startCat = null
    Parental.lockNow(); Ratings.reset()
    applyLook()
    val cur = cur
    // Example: a start tab of 5 is clamped to 2 and -1 to 0; launched is true for any non-zero
    // start tab.
    Nav.tab = cur.st.coerceIn(0, 2); Nav.launched = cur.st != 0
    Nav.settingsPage = null; Nav.vpnOnly = false
    // Each counter bump invalidates a different cache keyed on it, so lists, favourites, history
    // and categories rebuild for the new profile.
    epoch++; CatPrefs.ver++; Repo.favVer++; Nav.histVer++; Store.hideAllVer++; Nav.catVer++
  }

  fun applyLook() {
    val cur = cur
    // Example: c = 11 clamps to index 7 and c = -1 to index 0; the main profile uses the app
    // accent from Cfg instead.
    C.accent = if (cur.main) Color(Cfg.accent) else PALETTE[cur.c.coerceIn(0, PALETTE.size - 1)]
    Player.picture = pictureOf(cur)
  }

  /** A random 4-character id not used yet; the alphabet leaves out look-alike characters. */
  fun newId(): String {
    while (true) {
      // The alphabet has 31 characters, giving 923,521 four-character ids; with at most eight
      // profiles a collision retry is rare, and the loop runs until it finds an unused id.
      val s = (1..4).map { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("")
      if (defs.none { it.id == s }) return s
    }
  }

  // ===== Lock engine =====
  fun lockReasonOf(p: Profile): String {
    // With limits off nothing locks. Bedtime is checked before the daily cap, so it wins when both
    // apply.
    if (!applies("limits")) return ""
    if (inBedtime(p)) return "Bedtime"
    // lim is in minutes and usage in seconds. For example, lim 30 locks once 1800 seconds are
    // recorded today.
    return if (p.lim > 0 && usedSecs(p.id) >= p.lim * 60) "Time's up for today" else ""
  }

  /** Minutes left today for the current profile, or null when no cap is set
   *  (or limits don't apply). */
  fun minsLeft(): Int? {
    val p = cur.takeIf { applies("limits") && it.lim > 0 } ?: return null
    // Integer division truncates. With lim 30 and 1790 seconds used, (1800-1790)/60 is 0; with
    // 2000 used, -200/60 is -3, which is clamped to 0.
    return ((p.lim * 60 - usedSecs()) / 60).coerceAtLeast(0)
  }

  /**
   * elapsedRealtime is monotonic, so changing the wall clock neither shortens nor extends an
   * override.
   */
  fun lockReason(): String = if (android.os.SystemClock.elapsedRealtime() < overrideUntil) "" else lockReasonOf(cur)

  fun addUse(secs: Int) {
    val id = cur.id
    // Read-modify-write of the "day:secs" value; when the stored day is not today, usedSecs
    // returns 0, so the count restarts with this call.
    sp.edit().putString("pfuse_" + id, day() + ":" + (usedSecs(id) + secs)).apply()
  }
  /** Seconds used today, stored as "yyyyMMdd:secs". */
  fun usedSecs(id: String = cur.id): Int {
    val s = sp.getString("pfuse_" + id, "") ?: ""
    val i = s.indexOf(':')
    // i > 0 needs a non-empty day part; a missing key, a different day or a non-numeric count all
    // read as 0.
    return if (i > 0 && s.substring(0, i) == day()) s.substring(i + 1).toIntOrNull() ?: 0 else 0
  }
  /** Bedtime runs from bs to be (minutes of the day) and may wrap past midnight. */
  fun inBedtime(p: Profile): Boolean {
    // A negative start or end means bedtime is off, and equal start and end is treated as off too.
    if (p.bs < 0 || p.be < 0 || p.bs == p.be) return false
    val now = minNow()
    // Example: bs 1200 and be 420 (20:00 to 07:00) wrap, so 1300 and 300 are inside and 600 is
    // not; bs 60 and be 120 cover 60 up to 119.
    return if (p.bs < p.be) now in p.bs until p.be else (now >= p.bs || now < p.be)
  }
  /**
   * Local date as digits, with Locale.US so the key format doesn't vary with the device locale.
   */
  private fun day() = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())
  private fun minNow(): Int {
    val c = java.util.Calendar.getInstance()
    // Minutes since local midnight, from 0 to 1439.
    return c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE)
  }
  /**
   * Example: 450 gives "07:30" and 1200 gives "20:00".
   */
  fun clockText(m: Int) = "%02d:%02d".format(m / 60, m % 60)
  /** Premium toast. */
  fun premiumToast() { Nav.toast = "This is a Premium feature \u2014 see Settings > Premium." }

  // ===== Content sets =====
  private fun allowKey(pid: String, sec: String) = "pfallow_" + sec + "_" + CatPrefs.sid() + "@p" + pid
  fun allowSet(pid: String, sec: String): Set<String> = Store.set(allowKey(pid, sec))
  fun setAllow(pid: String, sec: String, ids: Set<String>) {
    Store.putSet(allowKey(pid, sec), ids)
    CatPrefs.ver++
  }
  /** Adds (on) or removes (off) the given ids in the allow set; other ids keep their state. */
  fun setAllow(pid: String, sec: String, ids: Collection<String>, on: Boolean) =
    setAllow(pid, sec, if (on) allowSet(pid, sec) + ids else allowSet(pid, sec) - ids.toSet())

  /**
   * Applies f to the current profile and saves the result, so reload and the counter bumps follow.
   */
  fun update(f: (Profile) -> Profile) = save(f(cur))
  /** The last reset timestamp seen from the server. */
  val resetSeen get() = sp.getLong("pf_reset", 0L)
  /** Drops this device's profile state: every profile def, per-profile key, allow set,
   *  usage counter and the ask setting, back to the main profile. */
  private fun wipeLocal() {
    // Main's own usage counter ("pfuse_main") also matches the prefix and is removed. pf_active is
    // reset in the same editor before the single apply.
    sp.edit().apply {
      sp.all.keys.filter {
        it.contains("@p") || it.startsWith("pfdef_") || it.startsWith("pfallow_") ||
          it.startsWith("pfuse_") || it == "pfcfg_ask"
      }.forEach { remove(it) }
    }.putString("pf_active", "main").apply()
    activeId = "main"
    reload()
    // select runs after reload so the main id is found, and it resets player, navigation and
    // counters as on any switch.
    select("main")
  }
  /** On a newer server reset timestamp, record it and wipe this device if it
   *  still has profile state. */
  fun noteReset(ts: Long) {
    // Only a strictly newer timestamp acts; a missing reset_at reads as 0 and never beats the
    // default of 0.
    if (ts <= resetSeen) return
    sp.edit().putLong("pf_reset", ts).apply()
    // The timestamp is recorded even when there is nothing to wipe, so the same reset is never
    // applied twice.
    if (defs.size > 1 || sp.all.keys.any { it.contains("@p") }) wipeLocal()
  }

  fun removeAll() {
    wipeLocal()
    // The local wipe completes first; the server-side removal runs later on scope, and removeAll
    // doesn't wait for it.
    scope.launch { profilesRemoveAll() }
  }

  // ===== Profile picture =====
  fun pictureOf(p: Profile = cur) = if (p.main) sp.getInt("pic", 0) else p.pic
  fun savePicture(v: Int) { if (cur.main) sp.edit().putInt("pic", v).apply() else update(ProfilePictureUpdate(v)) }

  // ===== Check and state endpoints =====
  suspend fun checkState() {
    // No token means no request.
    if (Store.token.isBlank()) return
    try {
      // Any exception, including a ClassCastException when the response isn't a JSONObject, is
      // swallowed, so the previous premium flag and modes stay in place.
      val j = Net.panel("profiles/state") as JSONObject
      stPremium = j.optBoolean("premium")
      // ver is bumped after caching the new modes so readers of multi, cur and rowDp recompute.
      j.optJSONObject("features")?.let { sp.edit().putString("pf_modes", it.toString()).apply(); ver++ }
      j.optLong("reset_at").let { ts -> noteReset(ts) }
    } catch (e: Exception) {
    }
  }

  // ===== UI =====
  @Composable fun Avatar(p: Profile, size: Dp = 44.dp) {
    val bg = PALETTE[p.c.coerceIn(0, PALETTE.size - 1)]
    // First character of the trimmed name, uppercased; a blank name shows "?".
    val first = p.name.trim().firstOrNull()?.uppercase() ?: "?"
    Box(Modifier.size(size).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
      // The letter scales with the circle: at 44 dp the text is 0.42 × 44 = 18.48 sp.
      Txt(first, (0.42f * size.value).sp, Color.White, FontWeight.Bold, maxLines = 1, softWrap = false)
    }
  }

  /** Mounts the profile dialogs. */
  @Composable fun Host(shell: Boolean) {
    // Reading ver makes Host recompose on any profile change.
    ver
    // Recomputed on every profile switch (epoch), and by the later effect on playback, guide or
    // epoch changes.
    LaunchedEffect(shell, epoch) {
      if (shell) lockout = lockReason()
    }
    LaunchedEffect(shell) {
      // Keyed only on shell, so the launch picker opens once per shell change rather than on every
      // recomposition.
      if (shell && startsAsking()) picking = true
    }
    LaunchedEffect(shell) { profilesUsageLoop(shell) }
    LaunchedEffect(shell) { profilesCheckState(shell) }
    LaunchedEffect(shell) { profilesRatingsCheck(shell) }
    // The rail's Profile item asks for the picker through Nav.profSwitch.
    LaunchedEffect(shell, Nav.profSwitch) {
      // The flag is cleared after use, so a later request flips it back to true and changes the
      // effect key again.
      if (shell && Nav.profSwitch) { Nav.profSwitch = false; picking = true }
    }
    LaunchedEffect(shell, Player.current, Epg.ver, epoch) {
      if (shell) lockout = lockReason()
    }

    if (shell) LiveBlockHost()
    if (shell && picking) Modal(ClosePickerAction) { ProfilesModalContent() }
    // The lockout dialog stays hidden while a PIN dialog or the picker is up.
    if (shell && lockout.isNotEmpty() && pinFor == null && !picking) LockoutDialog()
    // Mounted regardless of shell, unlike the picker and lockout dialog.
    pinFor?.let { (p, then) -> PinDialog(p, then) }
    if (askPrompt) AskPrompt()
    if (removeAllAsk) Confirm("Remove all profiles?", "Every profile except the main one is deleted, with its favourites, history and settings. This happens on every device signed in to this account. The main profile keeps everything it has.", "Remove all profiles", RemoveAllCancelAction, RemoveAllConfirmAction)
    deleteAsk?.let { Confirm("Delete " + it.name + "?", "Its favourites, history, resume points and settings are deleted too.", "Delete profile", DeleteProfileCancelAction, DeleteProfileConfirmAction(it)) }
  }

  /**
   * The tile list is a snapshot of defs taken during this composition.
   */
  @Composable fun PickerBody(overlay: Boolean, onPick: (Profile) -> Unit) {
    val fr = remember { FocusRequester() }
    AutoFocus(fr)
    val all = defs.toList()
    Column(
      Modifier.fillMaxSize().verticalScroll(rememberScrollState()).focusGroup().padding(24.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Spacer(Modifier.height(8.dp))
      BrandLogo(Modifier.size(if (Env.tv) 52.dp else 44.dp))
      Spacer(Modifier.height(14.dp))
      Txt("Who's watching?", if (Env.tv) 30.sp else 26.sp, C.text, FontWeight.Bold)
      Spacer(Modifier.height(24.dp))
      // Example: five profiles plus the add tile make 6 tiles, one row of 5 and one of 1 on TV, or
      // two rows of 3 elsewhere.
      val cols = if (Env.tv) 5 else 3
      // A null entry stands for the add tile.
      val tiles: List<Profile?> = all + (if (overlay && cur.s && can("profiles") && all.size < MAX) listOf(null) else emptyList())
      tiles.chunked(cols).forEach { row ->
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
          // Only the active profile's tile gets the focus requester, so AutoFocus lands on it.
          row.forEach { p ->
            if (p == null) AddTile()
            else Tile(
              p, p.id == activeId, lockReasonOf(p),
              if (p.id == activeId) Modifier.focusRequester(fr) else Modifier
            , PickProfileAction(onPick, p))
          }
        }
      }
      Spacer(Modifier.height(18.dp))
      // The embedded picker has no Cancel; only the overlay can be dismissed here.
      if (overlay) Btn("Cancel", PickerCancelAction, primary = false)
    }
  }

  @Composable private fun AskPrompt() {
    val fr = remember { FocusRequester() }
    AutoFocus(fr)
    Modal(AskPromptDismiss) { AskPromptContent(fr)(this) }
  }

  @Composable private fun Confirm(title: String, body: String, go: String, onNo: () -> Unit, onYes: () -> Unit) {
    val fr = remember { FocusRequester() }
    AutoFocus(fr)
    Modal(onNo) { ProfilesConfirmContent(body, title, onNo, fr, go, onYes)(this) }
  }

  @Composable private fun LockoutDialog() {
    val fr = remember { FocusRequester() }
    val showPin = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    // This matches the "Bedtime" reason from lockReasonOf.
    val bedtime = lockout.startsWith("Bed")
    AutoFocus(fr, showPin.value)
    Modal(LockoutDismissAction, false, false) { LockoutDialogContent(showPin, err, bedtime, fr)(this) }
  }

  @Composable private fun PinDialog(p: Profile, then: () -> Unit) {
    // Keyed on the target id, so a different profile starts with no error shown.
    val err = remember(p.id) { mutableStateOf("") }
    Modal(PinDialogCancelAction) { PinDialogContent(p, err, then)(this) }
  }

  @Composable private fun Tile(p: Profile, active: Boolean, locked: String, mod: Modifier, onClick: () -> Unit) {
    // Tiles are 138 dp on TV and 100 dp elsewhere, matching AddTile.
    val box = if (Env.tv) 138.dp else 100.dp
    FocusBox(mod.size(box), RoundedCornerShape(18.dp), onClick, focused = active, bg = Color.Transparent) {
      Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Avatar(p, if (Env.tv) 64.dp else 48.dp)
        Spacer(Modifier.height(6.dp))
        Txt(p.name, 14.sp, C.text, FontWeight.Normal, maxLines = 1)
        if (locked.isNotEmpty()) Txt(locked, 11.sp, C.text, FontWeight.Normal, maxLines = 1)
      }
    }
  }
  @Composable private fun AddTile() {
    val box = if (Env.tv) 138.dp else 100.dp
    FocusBox(Modifier.size(box), RoundedCornerShape(18.dp), AddProfileTileAction, bg = Color.Transparent) { focused ->
      ProfilesFocusBoxContent(focused)
    }
  }
}

/**
 * Group allow-list picker for one profile. The section tabs come only from sections whose Repo
 * source is loaded.
 */
@Composable
private fun AllowedGroups(p: Profile, onBack: () -> Unit) {
    val secs = remember(Repo.xtLive, Repo.xtVod, Repo.xtSeries) {
        listOfNotNull(
            if (Repo.xtLive != null) "live" to "Live TV" else null,
            if (Repo.xtVod != null) "vod" to "Movies" else null,
            if (Repo.xtSeries != null) "series" to "Shows" else null
        )
    }
    // Starts on the first available section, or "live" when none is loaded.
    val secState = remember { mutableStateOf(secs.firstOrNull()?.first ?: "live") }
    val sec by secState
    var loading by remember { mutableStateOf(false) }
    // Keyed on sec, so switching section resets paging to 60 rows.
    val limitState = remember(sec) { mutableStateOf(60) }
    val limit by limitState
    // allowed is remembered by sec and tick, so toggles bump tick to force a fresh read of the
    // stored set.
    val tickState = remember { mutableStateOf(0) }
    val tick by tickState

    // Fetch the section's groups once if nothing is cached for it yet
    LaunchedEffect(sec, Repo.sys?.id) {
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
        loading = false
    }

    // Adult-named groups are dropped before counting and paging, so they never appear in the list
    // here.
    val all = CatPrefs.ordered(sec).filter { !CatPrefs.isAdultName(it.name) }
    val allowed = remember(sec, tick) { Profiles.allowSet(p.id, sec) }

    PCard("Allowed groups for ${if (p.name.isBlank()) "this profile" else p.name}") {
        Txt(
            "Tick the groups this profile may open. Groups with adult names never show. The choice is saved for each playlist.",
            12.sp, C.Muted, lineHeight = 17.sp
        )
        Spacer(Modifier.height(10.dp))
        FlowRowCompat { ChipsContent(secs, secState)() }
        Spacer(Modifier.height(10.dp))
        FlowRowCompat { AllowButtons(p, all, secState, tickState)() }
        Spacer(Modifier.height(6.dp))
        // Counts only visible groups. For example, an allow set of 5 ids where 2 are adult-named
        // or gone shows "3 of N".
        Txt("${all.count { it.id in allowed }} of ${all.size} allowed", 12.sp, C.Text, FontWeight.SemiBold)
    }

    // The loading text shows only while nothing is listed; once groups arrive, the list replaces
    // it.
    if (loading && all.isEmpty()) {
        Txt("Loading groups…", 13.sp, C.Muted, modifier = Modifier.padding(8.dp))
    } else if (all.isEmpty()) {
        Txt("No groups from your provider yet.", 13.sp, C.Muted, modifier = Modifier.padding(8.dp))
    }

    PCard(null) {
        // Example: 150 groups with limit 60 render 60 rows and a "Show more (90 left)" button.
        all.take(limit).forEach { cat ->
            val on = cat.id in allowed
            FocusBox(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                RoundedCornerShape(10.dp),
                CatToggleClick(p, on, cat, secState, tickState),
                bg = Color(0x0DFFFFFF)
            ) {
                Txt((if (on) "✓  " else "") + cat.name, 13.sp, if (on) C.Text else C.Muted)
            }
        }
        if (all.size > limit) {
            Spacer(Modifier.height(8.dp))
            Btn("Show more (${all.size - limit} left)", MoreClick(limitState), Modifier, false)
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
            // Locale.ROOT keeps the uppercase form independent of the device language.
            Txt(title.uppercase(Locale.ROOT), 11.sp, C.Muted, FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
        }
        content()
    }
    // Each card is followed by 12 dp of spacing outside its border.
    Spacer(Modifier.height(12.dp))
}

@Composable
private fun ProfileEditor(start: Profile, isNew: Boolean, onDone: () -> Unit) {
    // Keyed on start.id, so opening another profile resets the draft. All edits stay in this copy
    // until commit.
    val ps = remember(start.id) {
        // The main profile keeps these three settings in the shared prefs
        mutableStateOf(
            if (start.main) start.copy(
                rl = Store.sp.getBoolean("resume_last", true),
                ha = Store.sp.getBoolean("hide_all", true),
                pic = Store.sp.getInt("pic", 0)
            ) else start
        )
    }
    var p by ps
    val allowingState = remember { mutableStateOf(false) }
    var allowing by allowingState
    val nameFr = remember { FocusRequester() }
    var inActions by remember { mutableStateOf(false) }

    // Non-main profiles keep resume, hide-all and picture in their definition; the main profile
    // also writes them to shared prefs.
    fun commit() {
        val saved = p.copy(name = p.name.trim())
        if (saved.main) {
            Store.sp.edit()
                .putBoolean("resume_last", saved.rl)
                .putBoolean("hide_all", saved.ha)
                .putInt("pic", saved.pic)
                .apply()
        }
        Profiles.save(saved)
        // The main profile's look isn't refreshed by save, so the accent, picture and hide-all
        // views are updated here.
        if (saved.main) {
            Profiles.applyLook()
            Store.hideAllVer++
        }
        Nav.toast = if (isNew) "${saved.name} added" else "Saved"
        // defs already includes the new profile after save, so a size of 2 means this is the first
        // profile besides main.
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
        // A restricted non-main profile (score above 0) can't be saved without a PIN;
        // Parental.setup receives commit to run.
        if (!p.main && p.score > 0 && !Parental.hasPin()) {
            Nav.toast = "Choose a PIN — it is needed to leave a restricted profile."
            Parental.setup { commit() }
            return
        }
        commit()
    }

    // Replaces the whole editor while open; the draft survives because ps lives in this
    // composable.
    if (allowing) {
        AllowedGroups(p) { allowing = false }
        return
    }

    // Keyed on start.id, so the name field is focused again for each profile opened.
    AutoFocus(nameFr, start.id)
    val canKids = Profiles.can("kids")
    val canLim = Profiles.can("limits")
    Profiles.can("prefs")

    PCard("Profile") {
        Box(Modifier.focusRequester(nameFr)) {
            PickField(p.name, NameChanged(ps), "Name", ImeAction.Done, hint = "Name")
        }
        Spacer(Modifier.height(10.dp))
        Txt("Colour", 12.sp, C.Muted, FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        FlowRowCompat { PaletteContent(ps)() }
        if (!p.main && Profiles.shown("kids")) {
            Spacer(Modifier.height(12.dp))
            Opt(
                "Type",
                if (canKids) "Full access, Teen (no Settings, adult groups hidden) or Kids (only the groups you allow). Leaving Teen or Kids needs your PIN."
                else "Teen and Kids profiles are a Premium feature.",
                true
            ) {
                PresetPicker(canKids, ps)
            }
        }
    }

    if (!p.main && Profiles.shown("kids")) {
        PCard("What this profile can do") {
            Opt("Can open Settings", "Off hides Settings and VPN, so nothing can be changed from this profile.") {
                SubtitlesToggle(ps)
            }
            Opt("Can send requests and reports", "Title requests, channel reports and problem reports.") {
                RecordableToggle(ps)
            }
            Opt(
                "Hide adult-named groups",
                "A safety net: groups named XXX, Adult, 18+ and similar never show, whatever else is allowed."
            ) {
                HideAdultToggle(ps)
            }
            Opt(
                "Only the groups I allow",
                "Everything outside the allow-list is hidden, including from Search, Favourites, Recent and Sports.",
                !p.w
            ) {
                AllowListToggle(ps)
            }
            if (p.w) {
                Opt("Search can reach the whole playlist", "Leave off so Search only finds allowed groups.") {
                    SearchAllToggle(ps)
                }
                Opt("Allowed groups", "Choose what this profile can see in Live TV, Movies and Shows.", true) {
                    AllowingButton(allowingState)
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
                // The age of the chosen rung is stored as ma. Any age below 99 makes the profile
                // aged, and summary only shows limits when it is.
                Ratings.ladder("movie").forEachIndexed { i, label ->
                    Btn(label, TimestampLock(Ratings.MOVIE_LADDER[i].first, ps))
                }
            }
            Spacer(Modifier.height(10.dp))
            Txt("Shows up to", 12.sp, C.Muted, FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            FlowRowCompat {
                // Same index pairing with TV_LADDER; the chosen age is stored as ta.
                Ratings.ladder("show").forEachIndexed { i, label ->
                    Btn(label, { p = p.copy(ta = Ratings.TV_LADDER[i].first) })
                }
            }
            Spacer(Modifier.height(6.dp))
            Opt(
                "Allow titles with no rating",
                "Off (recommended): a title nobody has rated stays hidden. On: it shows like any other.",
                true
            ) {
                Btn(if (p.un) "On" else "Off", { p = p.copy(un = !p.un) })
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
                    // The limit cycles Off, 30, 60 … 240, then Off, since any value of 240 or more
                    // returns to 0; without the limits feature the premium toast shows instead.
                    lock("limits") { p = p.copy(lim = if (p.lim >= 240) 0 else p.lim + 30) }
                })
            }
            // Bedtime is on only when both ends are non-negative; turning it on defaults to 1200
            // and 420 (20:00 to 07:00), and off stores -1 for both.
            val bed = p.bs >= 0 && p.be >= 0
            Opt("Bedtime", "The profile rests overnight.", !bed) {
                Btn(if (bed) "On" else "Off", {
                    lock("limits") {
                        p = if (bed) p.copy(bs = -1, be = -1) else p.copy(bs = 20 * 60, be = 7 * 60)
                    }
                })
            }
            if (bed) {
                Opt("Starts") {
                    // Steps of 30 wrap at midnight: 1410 (23:30) becomes 0 (00:00). If start and
                    // end land on the same minute, inBedtime treats bedtime as off.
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
            ProfileEditorStartTab(ps)
        }
        Opt("Start on the last channel", "Opens the channel this profile was watching.", true) {
            ProfileEditorResumeLast(ps)
        }
    }

    if (Profiles.shown("prefs")) {
        PCard("Viewing") {
            Txt("Audio language", 12.sp, C.Muted, FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            FlowRowCompat {
                // lock is passed in so each chip can gate its change on the feature mode.
                ProfileEditorAudioChips(ps, ::lock)
            }
            Spacer(Modifier.height(10.dp))
            Txt("Subtitles / closed captions (hidden unless you pick a language)", 12.sp, C.Muted, FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            FlowRowCompat {
                ProfileEditorSubtitleChips(ps, ::lock)
            }
            Spacer(Modifier.height(6.dp))
            Opt("Picture shape") {
                ProfileEditorPic(ps, ::lock)
            }
            Opt("Guide row size") {
                ProfileEditorGuideRows(ps, ::lock)
            }
            Opt("Hide “All channels”", "Starts the Live guide on your own groups.", true) {
                ProfileEditorHideAll(ps, ::lock)
            }
        }
    }

    // inActions tracks whether focus is inside this row; Cancel and Delete are unfocusable until
    // then, so moving into the row lands on Save.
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
    // Read during composition, so the screen follows profile changes through cur's ver read.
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
        // Any profile with w set is labelled Kids, and every other profile Teen.
        Txt(if (cur.w) "Kids profile" else "Teen profile", 12.sp, C.Muted)
        Spacer(Modifier.height(20.dp))
        // The focus requester is attached only to this button, so with one profile there is
        // nothing for AutoFocus to target.
        if (Profiles.defs.size > 1) {
            Btn("Switch profile", ProfileMenuPickAction, Modifier.focusRequester(fr), icon = Ic.Eye)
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
    // Read so the page recomposes and the close-editor effect below re-runs on every profile
    // change.
    val ver = Profiles.ver
    val draftState = remember { mutableStateOf<Profile?>(null) }
    var draft by draftState
    val isNewState = remember { mutableStateOf(false) }
    val isNew by isNewState
    val lastIdState = remember { mutableStateOf<String?>(null) }
    val lastId by lastIdState
    val rowFrs = remember { mutableMapOf<String, FocusRequester>() }

    // The request flag is consumed first, so it fires once. A new draft starts only when the
    // feature is usable and fewer than 8 profiles exist.
    LaunchedEffect(Profiles.wantNew) {
        if (Profiles.wantNew) {
            Profiles.wantNew = false
            if (Profiles.can("profiles") && Profiles.defs.size < 8) {
                startNew(draftState, isNewState)
            }
        }
    }

    // Close the editor when the profile being edited is gone
    LaunchedEffect(ver) {
        val d = draft
        // A new draft isn't in defs until saved, so only an existing profile that vanished closes
        // the editor.
        if (d != null && !isNew && Profiles.defs.none { it.id == d.id }) {
            draft = null
        }
    }

    val d = draft
    if (d != null) {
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
            // One requester per profile id, kept across recompositions so focus can return to the
            // last row used.
            val fr = rowFrs.getOrPut(profile.id) { FocusRequester() }
            FocusBox(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .focusRequester(fr),
                RoundedCornerShape(12.dp),
                ProfileSelectAction(profile, lastIdState, draftState, isNewState),
                bg = C.Panel2
            ) { focused -> ProfileCardContent(profile)(this, focused) }
        }
        Spacer(Modifier.height(10.dp))
        FlowRowCompat { ProfileAddSection(draftState, isNewState)() }
    }
    if (Profiles.defs.size > 1) {
        PCard("When the app starts") {
            ProfilesAskCard()
        }
    }
    // Prefers the last-selected row and falls back to the first profile's row; the loop above has
    // already filled rowFrs.
    val focusTarget = rowFrs[lastId] ?: Profiles.defs.firstOrNull()?.let { rowFrs[it.id] }
    if (focusTarget != null) {
        AutoFocus(focusTarget, lastId)
    }
    PCard("Remove profiles") {
        Txt("Open a profile and choose Delete profile.", 12.sp, C.Muted)
        Spacer(Modifier.height(10.dp))
        ProfilesRemoveCard()
    }
}

fun summary(p: Profile): String {
    val parts = buildList {
        // Example: a non-main Kids profile with 60 minutes and bedtime from 1200 reads "Kids  ·
        // 60 min a day  ·  bedtime 20:00" when no age limit is shown.
        add(if (p.main) "Main profile" else presetLabel(p))
        if (Ratings.on() && p.aged) {
            add("up to ${Ratings.ladderName("movie", p.ma)} / ${Ratings.ladderName("show", p.ta)}")
        }
        if (Profiles.applies("limits")) {
            if (p.lim > 0) add("${p.lim} min a day")
            if (p.bs >= 0 && p.be >= 0) add("bedtime ${Profiles.clockText(p.bs)}")
        }
    }
    return parts.joinToString("  ·  ")
}

/**
 * Any preset other than the three known values is labelled Custom.
 */
private fun presetLabel(p: Profile): String = when (p.preset) {
    "full" -> "Full access"
    "teen" -> "Teen"
    "kids" -> "Kids"
    else -> "Custom"
}

internal fun startNew(draft: MutableState<Profile?>, isNew: MutableState<Boolean>) {
    val used = Profiles.defs.map { it.c }.toSet()
    val id = Profiles.newId()
    // First palette colour no other profile uses yet
    val colour = (0 until Profiles.PALETTE.size).firstOrNull { it !in used } ?: 0
    // The name starts empty, so trySave refuses to commit until one is typed.
    draft.value = Profile(id = id, name = "", c = colour, t = System.currentTimeMillis())
    isNew.value = true
}

/** Runs go when the current profile can use feature k, else shows the Premium toast. */
internal fun lock(k: String, go: () -> Unit) {
    if (Profiles.can(k)) go() else Profiles.premiumToast()
}

// Readers and writers for the editor's and the group picker's states.
internal fun getProfile(s: MutableState<Profile>) = s.value
internal fun setProfile(s: MutableState<Profile>, v: Profile) { s.value = v }
internal fun getSec(s: MutableState<String>) = s.value
internal fun secOf(s: MutableState<String>) = s.value
internal fun setSec(s: MutableState<String>, v: String) { s.value = v }
internal fun getTick(s: MutableState<Int>) = s.value
internal fun setTick(s: MutableState<Int>, v: Int) { s.value = v }
internal fun getLimit(s: MutableState<Int>) = s.value
internal fun limitOf(s: MutableState<Int>) = s.value
internal fun setLimit(s: MutableState<Int>, v: Int) { s.value = v }
