package tv.evvodex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Player Sync — keeps the user's favourites + watch history in the cloud so
 * they survive a device replacement. Premium only. Wire format, version 1:
 *
 *   snapshot = {"v":1, "set":{"favs_<pl>|<id>":s}, "kv":{"<key>":{"t":s,"v":"<value>"}},
 *               "cfg":{...}}
 *
 * Long "corder_" values travel as "<key>~<n>" chunks of "<total>:<chunk>".
 */
object Sync {
    var status by mutableStateOf<JSONObject?>(null)
    var busy by mutableStateOf(false)
    /** true = account-wide (default); a device sets it false for itself to opt out. */
    var shared: Boolean
        get() = Store.sp.getBoolean("sync_shared", true)
        set(v) { Store.sp.edit().putBoolean("sync_shared", v).apply() }
    /** epoch millis of the last successful cloud push — backs the Sync pill. */
    var lastAt by mutableLongStateOf(Store.sp.getLong("sync_at", 0L))
    private const val CH = 450
    /**
     * Empty means the first comparison always differs and pushes.
     */
    private var lastPushed = ""
    private var lastForce = 0L
    private var started = false
    private var loop: Job? = null   // the 3-minute loop, ended by reset()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Sync timestamps are in seconds, unlike lastAt, which is in millis.
     */
    private fun nowS() = System.currentTimeMillis() / 1000

    /** Key prefixes that sync as string sets and as key/value entries. */
    private fun isSetKey(k: String) = k.startsWith("favs_") || k.startsWith("my_")
        || k.startsWith("chide_") || k.startsWith("clock_") || k.startsWith("cfree_")
        || k.startsWith("pfallow_")
    private fun isKv(k: String) = k.startsWith("hist_") || k.startsWith("lastlive_")
        || k.startsWith("pos_") || k.startsWith("pc_")
        || k.startsWith("pfdef_") || k.startsWith("pfcfg_")

    /**
     * Every chunk carries the chunk count; 1000 chars give "3:" + 450, "3:" + 450, "3:" + 100, and
     * an empty value still sends one "1:" chunk.
     */
    private fun chunks(v: String): List<String> =
        (if (v.isEmpty()) listOf("") else v.chunked(CH)).let { it.map { c -> "${it.size}:$c" } }

    /**
     * Build the version-1 snapshot. Entries unchanged since the stored shadow
     * keep their remembered timestamp; keys that disappeared are tombstoned
     * (negative time). [withCfg] false leaves "cfg" empty.
     */
    private fun snapshot(withCfg: Boolean = true): JSONObject {
        // A missing or unreadable shadow counts as empty, so every entry is stamped with the
        // current time.
        val shadow = runCatching { JSONObject(Store.sp.getString("sync_shadow", "") ?: "") }.getOrDefault(JSONObject())
        val shSet = shadow.optJSONObject("set") ?: JSONObject()
        val shKv = shadow.optJSONObject("kv") ?: JSONObject()
        val t = nowS()
        val set = JSONObject()
        val kv = JSONObject()
        val kept = HashSet<String>()
        for ((k, v) in Store.sp.all) {
            when {
                isSetKey(k) && v is Set<*> -> for (id in v) {
                    val key = "$k|$id"
                    kept += key
                    val ts = shSet.optLong(key, 0)
                    set.put(key, if (ts > 0) ts else t)
                }
                k.startsWith("corder_") && v is String -> chunks(v).forEachIndexed { i, c ->
                    val key = "$k~$i"
                    val old = shKv.optJSONObject(key)
                    // The remembered time is reused only while the chunk text is unchanged, so an
                    // edited chunk wins later merges.
                    val ts = if (old != null && old.optString("v") == c) old.optLong("t") else t
                    kv.put(key, JSONObject().put("t", ts).put("v", c))
                }
                isKv(k) -> {
                    // Only positive Long positions sync; other types and zero are never sent.
                    if (k.startsWith("pos_") && v !is Long) continue
                    if (k.startsWith("pos_") && (v as Long) <= 0L) continue
                    val s = v.toString()
                    val old = shKv.optJSONObject(k)
                    val ts = if (old != null && old.optString("v") == s) old.optLong("t") else t
                    kv.put(k, JSONObject().put("t", ts).put("v", s))
                }
            }
        }
        // tombstone keys that VANISHED (deleted locally) since the last snapshot
        for (k in shSet.keys()) if (k !in kept) {
            val ts = shSet.optLong(k)
            // An entry that was live (or zero) becomes a tombstone stamped now; an existing
            // tombstone keeps its original negative time, so it does not look newer on each push.
            set.put(k, if (ts >= 0) -t else ts)
        }
        // and kv keys that vanished (a position cleared to 0, say) go out as an empty value stamped
        // now; one already empty keeps its time
        for (k in shKv.keys()) if (!kv.has(k)) {
            val old = shKv.getJSONObject(k)
            kv.put(k, if (old.optString("v").isEmpty()) old else JSONObject().put("t", t).put("v", ""))
        }
        val cfg = JSONObject()
        if (withCfg) cfg.put("resume_last", Store.resumeLast).put("hide_all", Store.hideAll)
            .put("livefmt", Store.liveFormat).put("refresh_h", Store.refreshH)
        return JSONObject().put("v", 1).put("set", set).put("kv", kv).put("cfg", cfg)
    }

    /**
     * Apply a snapshot locally. [withCfg] false keeps this device's own settings
     * while still taking the "set" and "kv" entries.
     */
    private fun apply(snap: JSONObject, withCfg: Boolean) {
        val e = Store.sp.edit()
        val sets = HashMap<String, MutableSet<String>>()
        val set = snap.optJSONObject("set") ?: JSONObject()
        for (k in set.keys()) {
            val idx = k.indexOf('|')
            // Keys without '|' or with an empty prefix are ignored.
            if (idx < 1) continue
            val base = k.substring(0, idx)
            if (!isSetKey(base)) continue
            val s = sets.getOrPut(base) { HashSet() }
            // Each set is rebuilt from the snapshot and replaces the local set whole, so a base
            // with only tombstones is stored empty.
            if (set.optLong(k) > 0) s += k.substring(idx + 1)   // tombstones stay removed
        }
        for (b in sets) e.putStringSet(b.key, b.value)

        val kv = snap.optJSONObject("kv") ?: JSONObject()
        // reassemble chunked values first
        val rebuild = HashMap<String, Array<String?>>()
        for (k in kv.keys()) {
            val idx = k.indexOf('~')
            if (k.startsWith("corder_") && idx > 0) {
                // each chunk is "<total>:<chunk>" so the joiner knows the array size
                val env = kv.getJSONObject(k).optString("v")
                // A value without ':' yields an empty prefix and is skipped, as is a non-numeric
                // total or index.
                val tot = env.substring(0, maxOf(env.indexOf(':'), 0)).toIntOrNull() ?: continue
                val i = k.substring(idx + 1).toIntOrNull() ?: continue
                // Totals are capped at 200 chunks, i.e. 90,000 chars at 450 per chunk.
                if (tot !in 1..200 || i >= tot) continue
                val base = k.substring(0, idx)
                val arr = rebuild.getOrPut(base) { arrayOfNulls<String>(tot) }
                // A chunk whose total differs from the array already started is dropped, except
                // chunk 0, which restarts the array at its own total.
                if (arr.size != tot) { if (i == 0) rebuild[base] = arrayOfNulls<String>(tot).also { it[0] = env.substring(env.indexOf(':') + 1) }; continue }
                arr[i] = env.substring(env.indexOf(':') + 1)
            } else if (isKv(k)) {
                val v = kv.getJSONObject(k).optString("v")
                when {
                    k.startsWith("hist_") || k.startsWith("pc_")
                        || k.startsWith("pfdef_") || k.startsWith("pfcfg_") -> e.putString(k, v)
                    k.startsWith("lastlive_") -> v.toIntOrNull()?.let { e.putInt(k, it) }
                    k.startsWith("pos_") -> (if (v.isEmpty()) 0L else v.toLongOrNull())?.let { e.putLong(k, it) }
                }
            }
        }
        // Only fully assembled values are written; a value with any missing chunk leaves the local
        // string untouched.
        for ((base, arr) in rebuild) if (arr.all { it != null }) e.putString(base, arr.joinToString(""))
        if (withCfg) {
            val cfg = snap.optJSONObject("cfg") ?: JSONObject()
            if (cfg.has("resume_last")) e.putBoolean("resume_last", cfg.optBoolean("resume_last", true))
            if (cfg.has("hide_all")) e.putBoolean("hide_all", cfg.optBoolean("hide_all", true))
            if (cfg.has("livefmt")) e.putString("livefmt", cfg.optString("livefmt", "m3u8"))
            if (cfg.has("refresh_h")) e.putInt("refresh_h", cfg.optInt("refresh_h", 4))
        }
        e.apply()
        Repo.favVer++; Nav.histVer++; CatPrefs.ver++; Profiles.reload()   // refresh live UI
        // the applied state is the new shadow: the next push stays a no-op and
        // future edits keep their incremental timestamps
        Store.sp.edit().putString("sync_shadow", JSONObject().put("set", set).put("kv", kv).toString()).apply()
    }

    private fun merge(a: JSONObject, b: JSONObject): JSONObject {
        val set = JSONObject(); val kv = JSONObject(); val cfg = JSONObject()
        for (part in listOf(a, b)) {
            val s = part.optJSONObject("set") ?: JSONObject()
            // A set entry's sign marks add or delete, so the larger absolute time wins and a newer
            // delete beats an older add; on equal values the entry from a is kept.
            for (k in s.keys()) { val v = s.optLong(k); if (!set.has(k) || Math.abs(v) > Math.abs(set.optLong(k))) set.put(k, v) }
            val kv2 = part.optJSONObject("kv") ?: JSONObject()
            for (k in kv2.keys()) { val e = kv2.optJSONObject(k) ?: continue
                // A kv entry replaces an earlier one only with a strictly later "t", so ties keep
                // a's value; "cfg" is overwritten key by key, so b wins.
                if (!kv.has(k) || e.optLong("t") > kv.getJSONObject(k).optLong("t")) kv.put(k, e) }
            val c = part.optJSONObject("cfg") ?: JSONObject()
            for (k in c.keys()) cfg.put(k, c.get(k))
        }
        return JSONObject().put("v", 1).put("set", set).put("kv", kv).put("cfg", cfg)
    }

    /** True when the last known premium status says the account is active. */
    val active: Boolean get() = status?.optBoolean("active") == true

    /**
     * On failure the previous status is kept.
     */
    suspend fun refreshStatus() { status = try { Net.panel("premium/status") as JSONObject } catch (e: Exception) { status } }

    /** Push this device's snapshot and merge back what the account returns.
     *  [verbose] true returns user-facing messages for success and errors. */
    suspend fun run(verbose: Boolean = false): String {
        if (!active) return "Premium isn't active on this account."
        // A call made while a push is running returns "" without pushing.
        if (busy) return ""
        busy = true
        return try {
            var snap = snapshot()
            val res = Net.panel(
                "sync/push", "POST",
                JSONObject().put("data", snap).put("pr", Profiles.resetSeen).put("shared", shared)
                    .put("hw", DeviceIds.hw).put("mac", DeviceIds.mac)
            ) as JSONObject
            // After a reset newer than the one already seen, the snapshot is rebuilt so the merge
            // uses the post-reset local state.
            if (res.optLong("reset_at") > Profiles.resetSeen) { Profiles.noteReset(res.optLong("reset_at")); snap = snapshot() }
            // Local entries are passed first, so they win ties against the account copy; this
            // device's settings are never overwritten here.
            res.optJSONObject("account")?.let { apply(merge(snap, it), withCfg = false) }
                ?: Store.sp.edit().putString("sync_shadow", JSONObject().put("set", snap.getJSONObject("set")).put("kv", snap.getJSONObject("kv")).toString()).apply()
            // The comparison string is built without "cfg", the same form the loop and flush
            // compare against.
            lastPushed = snapshot(withCfg = false).toString(); lastForce = System.currentTimeMillis()
            lastAt = System.currentTimeMillis(); Store.sp.edit().putLong("sync_at", lastAt).apply()
            if (verbose) "Backed up. Your favourites and watch history are saved." else ""
        } catch (e: ApiErr) {
            if (e.code == "premium_required") { refreshStatus(); "Premium isn't active on this account." }
            else if (verbose) e.msg else ""
        } finally { busy = false }
    }

    /** Pull from the cloud: this device's own copy (same hardware) first, the
     *  account-wide bucket as a fallback. */
    suspend fun restore(verbose: Boolean = false): String {
        if (!active) return "Premium isn't active on this account."
        return try {
            val r = Net.panel("sync/restore?hw=${DeviceIds.hw}&mac=${DeviceIds.mac}") as JSONObject
            // Set once the server has answered, so a later session does not restore again even
            // when nothing was found.
            Store.sp.edit().putBoolean("sync_restored", true).apply()
            if (r.optBoolean("found")) {
                val device = r.getJSONObject("device")
                // The local snapshot has an empty "cfg", so the device copy's settings are taken
                // as they stand.
                var st = merge(snapshot(withCfg = false), device)   // our lists + THIS device's own settings
                // Merged second, the account's settings override the device's own.
                if (shared) r.optJSONObject("account")?.let { st = merge(st, it) }  // account wins only when shared
                apply(st, withCfg = true)
                return "Welcome back — your favourites, history and settings were restored."
            }
            if (shared) {   // no device copy → fall back to the account-wide bucket
                val acct = runCatching { (Net.panel("sync/pull") as JSONObject).optJSONObject("account") }.getOrNull()
                // The fallback is applied only when the account holds at least one set or kv
                // entry.
                if (acct != null && (acct.optJSONObject("set")?.length() ?: 0) + (acct.optJSONObject("kv")?.length() ?: 0) > 0) {
                    apply(merge(snapshot(withCfg = false), acct), withCfg = false)   // fallback only adds lists, never overrides settings
                    return "Restored your favourites and watch history from your account."
                }
            }
            if (verbose) "No backup of this device was found yet." else ""
        } catch (e: ApiErr) { if (verbose) e.msg else "" }
    }

    suspend fun startTrial(): String = try {
        status = Net.panel("premium/trial", "POST") as JSONObject
        // Clearing the flag makes the following onStart restore once for the newly active account.
        if (active) { Store.sp.edit().putBoolean("sync_restored", false).apply(); onStart(); "Your free trial has started — enjoy Premium!" }
        else "The trial couldn't be started."
    } catch (e: ApiErr) { refreshStatus(); e.msg }

    suspend fun redeem(key: String): String = try {
        status = Net.panel("premium/redeem", "POST", JSONObject().put("key", key)) as JSONObject
        if (active) { Store.sp.edit().putBoolean("sync_restored", false).apply(); onStart(); "Premium unlocked — thank you!" }
        else "That key didn't unlock Premium."
    } catch (e: ApiErr) { e.msg }

    /** Called when a session begins/returns: know the status, restore once,
     *  push, and start a steady 3-minute loop that pushes when something
     *  changed or at least every 30 minutes. */
    fun onStart() {
        scope.launch {
            refreshStatus()
            if (!active) return@launch
            if (!Store.sp.getBoolean("sync_restored", false)) restore().let { if (it.isNotBlank()) Nav.toast = it }
            run()
            // Only the first call starts the loop; later calls still refresh, restore and push.
            if (started) return@launch
            started = true; loop = coroutineContext[Job]
            while (true) {
                delay(3 * 60_000L)   // 3-minute cadence while the app is open
                // While inactive, the loop keeps polling the status instead of ending.
                if (!active) { refreshStatus(); continue }
                val snap = snapshot(withCfg = false)
                // The 30-minute check pushes even when nothing changed.
                if (snap.toString() != lastPushed || System.currentTimeMillis() - lastForce > 30 * 60_000L) run()
            }
        }
    }

    /** Cheap flag for any caller: push if changed (no-op otherwise). */
    fun flush() {
        if (!active || busy) return
        if (snapshot(withCfg = false).toString() != lastPushed) scope.launch { run() }
    }

    /**
     * Clearing lastPushed makes the next flush push.
     */
    fun reset() { status = null; started = false; lastPushed = ""; loop?.cancel() }
}
