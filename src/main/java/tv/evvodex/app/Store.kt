package tv.evvodex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/** App preferences. Per-profile values use keys suffixed with `Profiles.sfx`. */
object Store {
  /**
   * init must run before any property here is read, or this access throws.
   */
  lateinit var sp: SharedPreferences
  fun init(c: Context) { sp = c.getSharedPreferences("amp", Context.MODE_PRIVATE) }

  /** Raw string-set access. */
  fun putSet(k: String, v: Set<String>) { sp.edit().putStringSet(k, v).apply() }
  fun set(k: String): Set<String> {
    val b = sp.getStringSet(k, emptySet())
    // Returns a copy, because SharedPreferences must not have its returned set modified; a null
    // result becomes an empty set.
    return (b ?: emptySet()).toSet()
  }

  var token: String
    get() = sp.getString("token", "") ?: ""
    set(v) { sp.edit().putString("token", v).apply() }
  var own: Boolean
    get() = sp.getBoolean("own", false)
    set(v) { sp.edit().putBoolean("own", v).apply() }

  /** Device id: "a" plus a random UUID without dashes, created and stored on first read. */
  val deviceId: String
    get() {
      var id = sp.getString("did", "") ?: ""
      // Any stored id shorter than 8 characters, including the empty default, is replaced.
      if (id.length < 8) {
        // The result is 33 characters: "a" plus 32 hex digits.
        id = "a" + UUID.randomUUID().toString().replace("-", "")
        sp.edit().putString("did", id).apply()
      }
      return id
    }

  /** Serialized session; empty after sign-out. */
  var sessionJson: String
    get() = sp.getString("session", "") ?: ""
    set(v) { sp.edit().putString("session", v).apply() }

  var systemId: String
    get() = sp.getString("system", "") ?: ""
    set(v) { sp.edit().putString("system", v).apply() }

  /** Update channel; defaults to "stable". */
  var channel: String
    get() = sp.getString("channel", "stable") ?: "stable"
    set(v) { sp.edit().putString("channel", v).apply() }

  var updVer: Int
    get() = sp.getInt("upd_ver", 0)
    set(v) { sp.edit().putInt("upd_ver", v).apply() }
  /** Update mode; defaults to "ask". */
  var updMode: String
    get() = sp.getString("upd_mode", "ask") ?: "ask"
    set(v) { sp.edit().putString("upd_mode", v).apply() }
  var updPath: String
    get() = sp.getString("upd_path", "") ?: ""
    set(v) { sp.edit().putString("upd_path", v).apply() }

  /** "Later" snooze: version code and time. */
  var updLaterVc: Int
    get() = sp.getInt("upd_later_vc", 0)
    set(v) { sp.edit().putInt("upd_later_vc", v).apply() }
  var updLater: Long
    get() = sp.getLong("upd_later", 0L)
    set(v) { sp.edit().putLong("upd_later", v).apply() }

  var lastNotice: Int
    get() = sp.getInt("lastnotice", 0)
    set(v) { sp.edit().putInt("lastnotice", v).apply() }

  var lastCheckOk: Long
    get() = sp.getLong("upd_ok", 0L)
    set(v) { sp.edit().putLong("upd_ok", v).apply() }
  /** Automatic update checks. Default ON. */
  var autoCheck: Boolean
    get() = sp.getBoolean("upd_auto", true)
    set(v) { sp.edit().putBoolean("upd_auto", v).apply() }
  var lastCheck: Long
    get() = sp.getLong("upd_check", 0L)
    set(v) { sp.edit().putLong("upd_check", v).apply() }

  /** Live stream format; defaults to "ts". */
  var liveFormat: String
    get() = sp.getString("livefmt", "ts") ?: "ts"
    set(v) { sp.edit().putString("livefmt", v).apply() }

  /** Resume the last channel on open. The main profile uses the "resume_last"
   *  key (default on); other profiles keep it in their Profiles entry. */
  var resumeLast: Boolean
    get() =
      if (Profiles.cur.main) sp.getBoolean("resume_last", true) else Profiles.cur.rl
    set(v) {
      if (Profiles.cur.main) sp.edit().putBoolean("resume_last", v).apply()
      else Profiles.update { it.copy(rl = v) }
    }

  /** Banner timeout in seconds. Default 30. */
  var bannerSecs: Int
    get() = sp.getInt("banner_secs", 30)
    set(v) { sp.edit().putInt("banner_secs", v).apply() }

  /** Per-channel watch position in ms, stored per profile under "pos_<key>". */
  fun pos(key: String): Long = sp.getLong("pos_$key${Profiles.sfx}", 0L)
  /**
   * Uses the same key as pos, so each profile reads back only its own positions.
   */
  fun setPos(key: String, ms: Long) {
    sp.edit().putLong("pos_$key${Profiles.sfx}", ms).apply()
  }

  /** Last live value for a system (the current one by default), stored per profile. */
  fun lastLive(sys: String? = Repo.sys?.id): Int =
    sp.getInt("lastlive_${sys ?: ""}${Profiles.sfx}", 0)

  /**
   * Always writes for the current Repo.sys; with no system, the id segment is empty, which matches
   * lastLive(null).
   */
  fun setLastLive(v: Int) {
    sp.edit().putInt(
      "lastlive_${Repo.sys?.id ?: ""}${Profiles.sfx}",
      v,
    ).apply()
  }

  /** Closed captions on/off. Default OFF. */
  var ccOn: Boolean
    get() = sp.getBoolean("ccon", false)
    set(v) { sp.edit().putBoolean("ccon", v).apply() }

  /** Preferred subtitle language code ("" when unset). */
  var ccLang: String
    get() = sp.getString("cclang", "") ?: ""
    set(v) { sp.edit().putString("cclang", v).apply() }

  /** Hide-all flag. Non-main profiles whose "prefs" apply keep it in their
   *  Profiles entry; otherwise the "hide_all" key (default on). Every write
   *  bumps hideAllVer so Compose readers of hideAll recompose. */
  var hideAllVer by mutableIntStateOf(0)

  var hideAll: Boolean
    get() {
      @Suppress("UNUSED_VARIABLE") val v = hideAllVer // Compose observation
      return if (Profiles.cur.main || !Profiles.applies("prefs"))
        sp.getBoolean("hide_all", true) else Profiles.cur.ha
    }
    set(v) {
      if (Profiles.cur.main || !Profiles.applies("prefs")) sp.edit().putBoolean("hide_all", v).apply()
      else Profiles.update { it.copy(ha = v) }
      // Bumped after the write so that recomposing readers see the new value.
      hideAllVer++
    }

  fun signOut() {
    // Clear the brand, then the session keys.
    Cfg.clearBrand()
    // Only these keys are removed; the device id, update, playback and per-profile values survive
    // sign-out.
    sp.edit().remove("token").remove("own").remove("session").remove("system")
      .remove("sync_restored").remove("sync_shadow").apply()
    // Reset in-memory sync state.
    Sync.reset()
  }

  /** Refresh interval in hours. Default 4. */
  var refreshH: Int
    get() = sp.getInt("refresh_h", 4)
    set(v) { sp.edit().putInt("refresh_h", v).apply() }
  /**
   * For example, the default 4 hours gives 14,400,000 ms; the Long factor keeps large hour values
   * from overflowing Int.
   */
  val refreshMs: Long
    get() = refreshH * 3600000L
}
