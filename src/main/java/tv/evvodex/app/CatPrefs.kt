package tv.evvodex.app

import androidx.compose.runtime.mutableIntStateOf

import java.util.HashMap

object CatPrefs {
    /**
     * Backed by Compose state, so composables that read ver recompose whenever a change here bumps
     * it.
     */
    private val verState = mutableIntStateOf(0)
    var ver: Int
        get() = verState.intValue
        set(v) { verState.intValue = v }

    // memoised on the raw list (its identity), the prefs version and the
    // signed-in server; the version bumps on every change made here.
    class Memo<T>(val ver: Int, val sid: String, val raw: Any?, val v: T)
    private val memoCache = HashMap<String, Memo<*>>()

    fun sid(): String = Repo.sys?.id ?: ""

    fun raw(k: String): List<Cat> = when (k) {
        "live" -> Repo.liveCats
        "vod" -> Repo.vodCats
        else -> Repo.seriesCats
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> memo(kind: String, k: String, f: () -> T): T {
        val v = ver; val s = sid(); val raw = raw(k)
        val c = memoCache["$kind/$k"]
        // The raw list is compared by identity, so a freshly loaded category list recomputes even
        // if its contents are equal. A change of version or server also recomputes.
        if (c != null && c.ver == v && c.sid == s && c.raw === raw) return c.v as T
        val value = f()
        memoCache["$kind/$k"] = Memo(v, s, raw, value)
        return value
    }
    /**
     * Keys are scoped per server and profile. For example, server id "s1" gives "chide_live_s1"
     * followed by Profiles.sfx.
     */
    private fun key(t: String, side: String) = "${t}_${side}_${sid()}${Profiles.sfx}"

    // user-hidden categories (chide list).
    fun hidden(k: String): Set<String> = memo("hid", k) { Store.set(key("chide", k)) }

    // profile-blocked categories plus, while parental control is on and not
    // unlocked for the session, every locked category.
    fun blockedNow(k: String, s: Boolean = false): Set<String> {
        val b = profileBlocked(k, s)
        val l = if (Parental.on && !Parental.unlocked()) lockedIds(k) else emptySet<String>()
        // Reuses the existing set when one side is empty instead of building a union.
        return if (b.isEmpty()) l else if (l.isEmpty()) b else b + l
    }

    /** locked (explicitly or auto-detected) while parental control is on. */
    fun isLocked(k: String, id: String): Boolean = Parental.on && lockedIds(k).contains(id)

    // adult-name detection used for auto-locking and the profile gate.
    private val reAdult = Regex(
        "(?i)(\\bxxx\\b|\\bporn\\w*|\\badults?\\b|\\bsex\\w*|\\berotic\\w*|\\bnsfw\\b" +
            "|\\bplayboy\\b|\\bhustler\\b|\\bbrazzers\\b|\\bhentai\\b|\\bonlyfans\\b" +
            "|(^|[^0-9])18\\s*\\+|\\+\\s*18\\b|\\b18\\s*plus\\b|\\bfor\\s+adults\\b|\\bmature\\b)"
    )

    /**
     * "Adults 18+" matches. "2018+" does not, because an 18 preceded by a digit is excluded.
     */
    fun isAdultName(name: String): Boolean = reAdult.containsMatchIn(name)

    /** auto-locked = auto-detection is on, not explicitly locked nor marked free, and adult-named. */
    fun isAuto(k: String, id: String): Boolean =
        Parental.auto && id !in Store.set(key("clock", k)) && id !in Store.set(key("cfree", k)) &&
            raw(k).firstOrNull { it.id == id }?.let { isAdultName(it.name) } == true

    /** everything that must sit behind the PIN: explicit locks plus, with
     *  auto-detection on, adult-named categories not marked free. */
    fun lockedIds(k: String): Set<String> = memo("lock", k) {
        // Copied, so adding auto-detected ids leaves the stored explicit set untouched.
        val ids = Store.set(key("clock", k)).toHashSet()
        if (Parental.auto) {
            val safe = Store.set(key("cfree", k))
            raw(k).forEach { c ->
                if (c.id !in safe && isAdultName(c.name)) ids.add(c.id)
            }
        }
        ids
    }

    // explicit lock/unlock; unlocking records the id as free so the auto
    // detector skips it.
    fun setLocked(k: String, id: String, locked: Boolean) {
        val lock = Store.set(key("clock", k)).toMutableSet(); val free = Store.set(key("cfree", k)).toMutableSet()
        if (locked) { lock.add(id); free.remove(id) } else { lock.remove(id); free.add(id) }
        Store.putSet(key("clock", k), lock); Store.putSet(key("cfree", k), free); ver++
    }

    // profile gate: adult-named categories when the profile blocks adult
    // content, plus non-whitelisted ones when it uses a whitelist (skipped in
    // search when the profile allows searching everything).
    fun profileBlocked(k: String, search: Boolean = false): Set<String> =
        memo(if (search) "pbs" else "pb", k) {
            val p = Profiles.cur
            // No gate applies when profiles are off, when the profile neither whitelists nor
            // blocks adult names, or when the "kids" gate is not applied.
            if (!Profiles.enabled || (!p.w && !p.a) || !Profiles.applies("kids"))
                return@memo emptySet<String>()
            val allowed = if (p.w && !(search && p.q)) Profiles.allowSet(p.id, k) else null
            raw(k).filter { c ->
                (p.a && isAdultName(c.name)) || (allowed != null && c.id !in allowed)
            }.map { it.id }.toSet()
        }

    /**
     * Splitting an empty string yields [""], and the filter drops it. "a,,b" gives [a, b].
     */
    private fun order(k: String): List<String> =
        (Store.sp.getString(key("corder", k), "") ?: "").split(",").filter { it.isNotEmpty() }

    fun ordered(k: String): List<Cat> = memo("ord", k) {
        val raw = raw(k); val o = order(k)
        if (o.isEmpty()) raw else {
            val pos = hashMapOf<String, Int>()
            // sortBy is stable: unordered entries (MAX_VALUE index) keep their
            // relative API order at the end -> new categories appear after the
            // user's arranged ones.
            o.forEachIndexed { i, id -> pos[id] = i }
            raw.sortedBy { pos[it.id] ?: Int.MAX_VALUE }
        }
    }

    // categories listed in the tabs: not hidden, not locked while locked ones
    // are hidden, and not profile-blocked.
    fun visible(k: String): List<Cat> = memo("vis", k) {
        val h = hidden(k)
        val lock = if (Parental.hidesLocked()) lockedIds(k) else emptySet<String>()
        val blocked = profileBlocked(k)
        ordered(k).filter { it.id !in h && it.id !in lock && it.id !in blocked }
    }

    fun openable(k: String, id: String): Boolean =
        visible(k).any { it.id == id } && !Parental.needPin(k, id)

    // first visible category that opens without demanding a PIN.
    fun firstOpen(k: String): String? = visible(k).firstOrNull { !Parental.needPin(k, it.id) }?.id

    fun setHidden(k: String, id: String, hide: Boolean) {
        val h = Store.set(key("chide", k)).toMutableSet(); if (hide) h.add(id) else h.remove(id)
        Store.putSet(key("chide", k), h); ver++
    }

    fun move(k: String, id: String, dir: Int): Int {
        // Saves the full current order, so categories not placed before become fixed at their
        // present spot.
        val ids = ordered(k).map { it.id }.toMutableList()
        val i = ids.indexOf(id); val t = i + dir
        // A target outside the list leaves the order unchanged and returns the old index, or -1 if
        // the id is absent. Moving the first item with dir -1 returns 0.
        if (i < 0 || t !in ids.indices) return i
        ids.removeAt(i); ids.add(t, id); saveOrder(k, ids)
        return t
    }

    fun toTop(k: String, id: String): Int {
        val ids = ordered(k).map { it.id }.toMutableList()
        // -1 when the id is not listed.
        if (!ids.remove(id)) return -1
        ids.add(0, id); saveOrder(k, ids)
        return 0
    }

    fun sortAz(k: String) {
        // Stores an explicit order, so categories added later go after the sorted ones.
        saveOrder(k, raw(k).sortedBy { it.name.lowercase() }.map { it.id })
    }

    /**
     * An empty order makes ordered() return the raw API order.
     */
    fun resetOrder(k: String) = saveOrder(k, emptyList())
    fun showAll(k: String) { Store.putSet(key("chide", k), emptySet()); ver++ }
    fun customOrder(k: String): Boolean = order(k).isNotEmpty()

    private fun saveOrder(k: String, ids: List<String>) {
        Store.sp.edit().putString(key("corder", k), ids.joinToString(",")).apply()
        ver++ // invalidates the memos
    }
}
