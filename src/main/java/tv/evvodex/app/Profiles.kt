package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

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
  const val MAX = 8
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  val defs = mutableStateListOf<Profile>()
  /** Bumps whenever any profile's state changes — observe it to recompose. */
  var ver by mutableIntStateOf(0)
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
  var askPrompt by mutableStateOf(false)
  /** The profile waiting for a PIN and what to run once it is switched to. */
  private var pinFor by mutableStateOf<Pair<Profile, () -> Unit>?>(null)

  private val sp get() = Store.sp

  val multi: Boolean get() {
    ver
    return enabled && defs.size > 1
  }
  /** Feature modes: the signed config wins, the cached copy in prefs is the fallback.
   *  Each is "off" | "base" | "premium". */
  private fun modes(): JSONObject? {
    // Only the config's object is checked here. Keys absent from it are not looked up in the
    // cached copy.
    Repo.config?.optJSONObject("profile_features")?.let { return it }
    return runCatching { JSONObject(sp.getString("pf_modes", "") ?: "") }.getOrNull()
  }
  /**
   * A missing, unknown or unreadable mode counts as "base".
   */
  fun mode(k: String) = (modes()?.optString(k))?.takeIf { it == "base" || it == "premium" || it == "off" } ?: "base"
  /** Shown to the user (anything but off). */
  fun shown(k: String) = mode(k) != "off"
  /** Enforced for the current profile (anything but off). */
  fun applies(k: String) = mode(k) != "off"
  /** Usable by the current profile (off is never usable). */
  fun can(k: String): Boolean {
    return when (mode(k)) { "off" -> false; "premium" -> premium; else -> true }
  }
  /** Premium flag from the last profiles/state response. */
  private var stPremium by mutableStateOf(false)
  val premium get() = Sync.active || stPremium
  /** Show the profile picker at launch. */
  fun askAtStart() = sp.getString("pfcfg_ask", "0") == "1"
  /** True when reporting is allowed for the current profile. */
  val canReport get() = cur.r
  /** Change the ask-at-start preference. */
  fun setAskAtStart(v: Boolean) { sp.edit().putString("pfcfg_ask", if (v) "1" else "0").apply(); ver++ }
  fun startsAsking() = enabled && defs.size > 1 && askAtStart()
  /** Row height for buttons/rows, in dp. */
  val rowDp get() = if (!applies("prefs")) 46 else when (cur.gl) { 1 -> 56; 2 -> 38; else -> 46 }
  /** Allows, per section, every category that isn't clock-locked and isn't adult-named. */
  fun copyFromLocks(pid: String) {
    for (k in listOf("live", "vod", "series")) {
      val blocked = Store.set("clock_" + k + "_" + CatPrefs.sid())
      setAllow(pid, k, CatPrefs.raw(k).filter { it.id !in blocked && !CatPrefs.isAdultName(it.name) }.map { it.id }.toSet())
    }
  }
  private var warned = false
  private var fails = 0
  private var lockUntil = 0L
  private var overrideUntil = 0L
  /** Switches to p, asking for the PIN when needed, then runs then. */
  fun request(p: Profile, then: () -> Unit = {}) {
    val locked = lockReasonOf(p)
    // Re-picking the current profile only closes the picker while no lockout is up.
    if (p.id == activeId) { // re-selecting the current one
      if (lockout.isEmpty()) { picking = false; then() } else Nav.toast = p.name + ": " + locked + " \u2014 not available right now."
      return
    }
    if (locked.isNotEmpty()) { Nav.toast = p.name + ": " + locked + " \u2014 not available right now."; return }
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
   * A main profile is synthesised when no def is marked main.
   */
  private fun mainDef() = defs.firstOrNull { it.main } ?: Profile("main", "Main")
  val cur: Profile get() {
    ver // read so callers follow profile changes
    // With profiles off, or an active id that has no def, this is always the main profile.
    return (if (enabled) defs.firstOrNull { it.id == activeId } else null) ?: mainDef()
  }
  val enabled get() = mode("profiles") != "off"
  /**
   * Main keeps unsuffixed keys. Profile "ab12" turns k("fav") into "fav@pab12", which is the
   * suffix delete and wipeLocal match on.
   */
  val sfx get() = if (cur.main) "" else "@p" + cur.id
  fun k(base: String) = base + sfx

  fun init() {
    reload()
    activeId = sp.getString("pf_active", "main") ?: "main"
    if (defs.none { it.id == activeId }) activeId = "main"
  }

  fun begin() {
    reload()
    activeId = sp.getString("pf_active", "main") ?: "main"
    if (defs.none { it.id == activeId }) activeId = "main"
    // Caches the config's modes so modes() still has them when Repo.config is null.
    Repo.config?.optJSONObject("profile_features")?.let { sp.edit().putString("pf_modes", it.toString()).apply() }
    applyLook()
    CatPrefs.ver++; epoch++
    scope.launch { }
    val cur = cur
    if (cur.st != 0 && enabled) {
      Nav.tab = cur.st
      Nav.launched = true
    }
  }

  fun reload() {
    val list = sp.all.entries.mapNotNull { (k, v) ->
      if (!k.startsWith("pfdef_") || v !is String || v.isBlank()) null
      else Profile.parse(k.replaceFirst("pfdef_", ""), v)
    }.toMutableList()
    // The list always holds a main profile, even with no stored defs.
    if (list.none { it.main }) list += Profile("main", "Main", c = 0, ts = 0L)
    // Main comes first, then the rest by name.
    list.sortWith(compareBy<Profile>({ !it.main }, { it.name }))
    defs.clear()
    defs += list
    ver++
    if (defs.none { it.id == activeId }) activeId = "main"
  }

  fun save(p: Profile) { sp.edit().putString("pfdef_" + p.id, p.json()).apply(); reload(); CatPrefs.ver++; Store.hideAllVer++ }
  fun delete(id: String) {
    if (id == "main") return
    // The first apply is Kotlin's scope function returning the editor; only the trailing apply()
    // writes. The def is blanked rather than removed, and reload skips blank defs.
    sp.edit().apply { sp.all.keys.filter { it.endsWith("@p" + id) }.forEach { remove(it) } }
      .putString("pfdef_" + id, "").remove("pfuse_" + id).apply()
    val wasActive = activeId == id
    reload()
    // reload already moved activeId to main. select still runs to reset the player and navigation
    // for the new profile.
    if (wasActive) select("main")
    CatPrefs.ver++
  }

  /** Switches the active profile and resets the per-profile UI state. */
  fun select(id: String) {
    // Unknown ids are ignored, leaving the current profile and its state untouched.
    if (defs.none { it.id == id }) return
    activeId = id
    sp.edit().putString("pf_active", id).apply()
    // A switch always clears the lockout, the PIN override and the warning.
    lockout = ""; overrideUntil = 0L; warned = false
    Player.stop(); Nav.play = null; Nav.detail = null; Nav.liveId = 0; Nav.startCat = null
    Parental.lockNow(); Ratings.reset()
    applyLook()
    val cur = cur
    // st picks the start tab, clamped to 0..2. Any non-zero st counts as launched.
    Nav.tab = cur.st.coerceIn(0, 2); Nav.launched = cur.st != 0
    Nav.settingsPage = null; Nav.vpnOnly = false
    epoch++; CatPrefs.ver++; Repo.favVer++; Nav.histVer++; Store.hideAllVer++; Nav.catVer++
  }

  fun applyLook() {
    val cur = cur
    // The clamp keeps an out-of-range colour index from throwing.
    C.accent = if (cur.main) Color(Cfg.accent) else PALETTE[cur.c.coerceIn(0, PALETTE.size - 1)]
    Player.picture = pictureOf(cur)
  }

  /** A random 4-character id not used yet; the alphabet leaves out look-alike characters. */
  fun newId(): String {
    while (true) {
      // The alphabet has 31 characters, giving 31^4 = 923,521 ids. A collision just draws again.
      val s = (1..4).map { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("")
      if (defs.none { it.id == s }) return s
    }
  }

  // ===== Lock engine =====
  fun lockReasonOf(p: Profile): String {
    if (!applies("limits")) return ""
    if (inBedtime(p)) return "Bedtime"
    // lim is in minutes and usage is in seconds. lim 90 locks once 5400 s are used. lim 0 means no
    // cap.
    return if (p.lim > 0 && usedSecs(p.id) >= p.lim * 60) "Time's up for today" else ""
  }

  /** Minutes left today for the current profile, or null when no cap is set
   *  (or limits don't apply). */
  fun minsLeft(): Int? {
    val p = cur.takeIf { applies("limits") && it.lim > 0 } ?: return null
    // Integer division rounds down. lim 30 with 1799 s used gives 0, and overuse is clamped to 0.
    return ((p.lim * 60 - usedSecs()) / 60).coerceAtLeast(0)
  }

  /**
   * elapsedRealtime keeps the override immune to wall-clock changes.
   */
  fun lockReason(): String = if (android.os.SystemClock.elapsedRealtime() < overrideUntil) "" else lockReasonOf(cur)

  fun addUse(secs: Int) {
    val id = cur.id
    // This is a read-then-write, and usedSecs drops a stale day, so the first add of a new day
    // starts from secs.
    sp.edit().putString("pfuse_" + id, day() + ":" + (usedSecs(id) + secs)).apply()
  }
  /** Seconds used today, stored as "yyyyMMdd:secs". */
  fun usedSecs(id: String = cur.id): Int {
    val s = sp.getString("pfuse_" + id, "") ?: ""
    val i = s.indexOf(':')
    // A counter stamped with another day reads as 0, so usage restarts at local midnight without
    // any reset step.
    return if (i > 0 && s.substring(0, i) == day()) s.substring(i + 1).toIntOrNull() ?: 0 else 0
  }
  /** Bedtime runs from bs to be (minutes of the day) and may wrap past midnight. */
  fun inBedtime(p: Profile): Boolean {
    // Negative bounds or equal bounds mean no bedtime.
    if (p.bs < 0 || p.be < 0 || p.bs == p.be) return false
    val now = minNow()
    // Wrapping example: bs 1320 (22:00), be 420 (07:00) gives 23:30 in, 06:59 in, 07:00 out. The
    // end minute is always excluded.
    return if (p.bs < p.be) now in p.bs until p.be else (now >= p.bs || now < p.be)
  }
  /**
   * Locale.US keeps ASCII digits, so stored day stamps compare equal whatever the device locale.
   * The default time zone applies.
   */
  private fun day() = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())
  private fun minNow(): Int {
    val c = java.util.Calendar.getInstance()
    return c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE)
  }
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

  /**
   * Saving the current main profile writes a "pfdef_main" def.
   */
  fun update(f: (Profile) -> Profile) = save(f(cur))
  /** The last reset timestamp seen from the server. */
  val resetSeen get() = sp.getLong("pf_reset", 0L)
  /** Drops this device's profile state: every profile def, per-profile key, allow set,
   *  usage counter and the ask setting, back to the main profile. */
  private fun wipeLocal() {
    // As in delete, the outer apply is Kotlin's scope function and the final apply() writes. Keys
    // with "@p" include every allow set, even the main profile's "@pmain" ones.
    sp.edit().apply {
      sp.all.keys.filter {
        it.contains("@p") || it.startsWith("pfdef_") || it.startsWith("pfallow_") ||
          it.startsWith("pfuse_") || it == "pfcfg_ask"
      }.forEach { remove(it) }
    }.putString("pf_active", "main").apply()
    activeId = "main"
    reload()
    select("main")
  }
  /** On a newer server reset timestamp, record it and wipe this device if it
   *  still has profile state. */
  fun noteReset(ts: Long) {
    // Only a strictly newer timestamp counts, so repeats are ignored. It is recorded before the
    // wipe.
    if (ts <= resetSeen) return
    sp.edit().putLong("pf_reset", ts).apply()
    // A device without extra profiles or per-profile keys records the timestamp but wipes nothing.
    if (defs.size > 1 || sp.all.keys.any { it.contains("@p") }) wipeLocal()
  }

  fun removeAll() {
    wipeLocal()
    scope.launch { }
  }

  // ===== Profile picture =====
  fun pictureOf(p: Profile = cur) = if (p.main) sp.getInt("pic", 0) else p.pic
  /**
   * The main profile keeps its picture in the shared "pic" key, the others in their def.
   */
  fun savePicture(v: Int) { if (cur.main) sp.edit().putInt("pic", v).apply() else update { it.copy(pic = v) } }

  // ===== Check and state endpoints =====
  suspend fun checkState() {
    if (Store.token.isBlank()) return
    try {
      // A non-object reply throws here. Network and parse failures are swallowed and leave the
      // current state as it is.
      val j = Net.panel("profiles/state") as JSONObject
      stPremium = j.optBoolean("premium")
      j.optJSONObject("features")?.let { sp.edit().putString("pf_modes", it.toString()).apply(); ver++ }
      // optLong gives 0 when the field is absent, and noteReset ignores that.
      j.optLong("reset_at").let { ts -> noteReset(ts) }
    } catch (e: Exception) {
    }
  }

  // ===== UI =====
  @Composable fun Avatar(p: Profile, size: Dp = 44.dp) {
    val bg = PALETTE[p.c.coerceIn(0, PALETTE.size - 1)]
    // A blank name shows "?".
    val first = p.name.trim().firstOrNull()?.uppercase() ?: "?"
    Box(Modifier.size(size).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
      // Glyph size is 42% of the diameter. 44 dp gives about 18.5 sp.
      Txt(first, (0.42f * size.value).sp, Color.White, FontWeight.Bold, maxLines = 1, softWrap = false)
    }
  }

  /** Mounts the profile dialogs. */
  @Composable fun Host(shell: Boolean) {
    ver
    LaunchedEffect(shell, epoch) {
      if (shell) lockout = lockReason()
    }
    LaunchedEffect(shell) {
      // Keyed only on shell, so the picker opens once per shell entry and not on every switch.
      if (shell && startsAsking()) picking = true
    }
    // Lockout is re-evaluated on playback change, EPG refresh and profile switch.
    LaunchedEffect(shell, Player.current, Epg.ver, epoch) {
      if (shell) lockout = lockReason()
    }

    if (shell) LiveBlockHost()
    if (shell && picking) Modal({ picking = false }) { PickerBody(true) { request(it) } }
    // The lockout stays hidden while the PIN dialog or picker is up, so either can be used to get
    // past it.
    if (shell && lockout.isNotEmpty() && pinFor == null && !picking) LockoutDialog()
    pinFor?.let { (p, then) -> PinDialog(p, then) }
    if (askPrompt) AskPrompt()
    if (removeAllAsk) Confirm("Remove all profiles?", "Every profile except the main one is deleted, with its favourites, history and settings. This happens on every device signed in to this account. The main profile keeps everything it has.", "Remove all profiles", { removeAllAsk = false }) { removeAllAsk = false; removeAll() }
    deleteAsk?.let { Confirm("Delete " + it.name + "?", "Its favourites, history, resume points and settings are deleted too.", "Delete profile", { deleteAsk = null }) { deleteAsk = null; delete(it.id) } }
  }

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
      val cols = if (Env.tv) 5 else 3
      // A null entry stands for the add tile.
      val tiles: List<Profile?> = all + (if (overlay && cur.s && can("profiles") && all.size < MAX) listOf(null) else emptyList())
      tiles.chunked(cols).forEach { row ->
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
          row.forEach { p ->
            if (p == null) AddTile()
            else Tile(
              p, p.id == activeId, lockReasonOf(p),
              if (p.id == activeId) Modifier.focusRequester(fr) else Modifier
            ) { onPick(p) }
          }
        }
      }
      Spacer(Modifier.height(18.dp))
      if (overlay) Btn("Cancel", { picking = false }, primary = false)
    }
  }

  @Composable private fun AskPrompt() {
    val fr = remember { FocusRequester() }
    AutoFocus(fr)
    Modal({ askPrompt = false }) {
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Txt("Ask who's watching at start?", 20.sp, C.text, FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
          Btn("Yes", { setAskAtStart(true); askPrompt = false }, Modifier.focusRequester(fr))
          Btn("No", { askPrompt = false })
        }
      }
    }
  }

  @Composable private fun Confirm(title: String, body: String, go: String, onNo: () -> Unit, onYes: () -> Unit) {
    val fr = remember { FocusRequester() }
    AutoFocus(fr)
    Modal(onNo) {
      Column {
        Txt(title, 20.sp, C.text, FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Txt(body, 15.sp, C.text, FontWeight.Normal)
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
          Btn("Cancel", onNo, Modifier.focusRequester(fr))
          Btn(go, onYes)
        }
      }
    }
  }

  @Composable private fun LockoutDialog() {
    val fr = remember { FocusRequester() }
    var showPin by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    // This matches the "Bedtime" reason from lockReasonOf. No PIN is offered at bedtime.
    val bedtime = lockout.startsWith("Bed")
    AutoFocus(fr, showPin)
    // The dismiss callback is empty, so this dialog only closes by switching or unlocking.
    Modal({}, false, false) {
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Txt(lockout, 24.sp, C.text, FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        if (showPin) {
          BasicTextField(pin, { pin = it.filter(Char::isDigit) }, Modifier.focusRequester(fr),
            textStyle = TextStyle(color = C.text, fontSize = 24.sp))
          Spacer(Modifier.height(12.dp))
          Btn("Unlock", {
            if (Parental.check(pin)) { fails = 0; lockout = "" } else { fails++; pin = "" }
          })
        } else {
          Btn("Switch profile", { picking = true }, Modifier.focusRequester(fr))
          if (!bedtime) Btn("Enter PIN", { showPin = true })
        }
      }
    }
  }

  @Composable private fun PinDialog(p: Profile, then: () -> Unit) {
    // Keyed on the target id, so a different profile starts with an empty field.
    var pin by remember(p.id) { mutableStateOf("") }
    Modal({ pinFor = null }) {
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Avatar(p)
        Spacer(Modifier.height(12.dp))
        Txt("PIN for " + p.name, 20.sp, C.text, FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        BasicTextField(pin, { pin = it.filter(Char::isDigit) }, textStyle = TextStyle(color = C.text, fontSize = 24.sp))
        Spacer(Modifier.height(12.dp))
        Btn("OK", {
          // The dialogs close before select, and then runs only after the switch succeeds.
          if (Parental.check(pin)) { pinFor = null; picking = false; select(p.id); then() } else pin = ""
        })
      }
    }
  }

  @Composable private fun Tile(p: Profile, active: Boolean, locked: String, mod: Modifier, onClick: () -> Unit) {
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
    // Closes the picker first, so the new-profile flow is not drawn under it.
    FocusBox(Modifier.size(box), RoundedCornerShape(18.dp), { picking = false; wantNew = true }, bg = Color.Transparent) {
      Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Txt("+", 40.sp, C.text, FontWeight.Bold)
        Txt("Add", 14.sp, C.text, FontWeight.Normal)
      }
    }
  }
}
