package tv.evvodex.app

import org.json.JSONObject

// A viewing profile inside the app; the profile with `id == "main"` is the main profile.
data class Profile(
    val id: String,
    val name: String,
    val c: Int = 0,
    val s: Boolean = true,
    val q: Boolean = true,
    val r: Boolean = true,
    val a: Boolean = false,
    val w: Boolean = false,
    val lim: Int = 0,
    val bs: Int = -1,
    val be: Int = -1,
    val st: Int = 0,                     // clamped to 0..2 when parsed
    val rl: Boolean = true,
    val ha: Boolean = true,
    val pic: Int = 0,                    // clamped to 0..2 when parsed
    val au: String = "",
    val su: String = "",
    val gl: Int = 0,                     // clamped to 0..2 when parsed
    val ma: Int = 99,                    // 99 = no age limit
    val ta: Int = 99,                    // 99 = no age limit
    val un: Boolean = false,
    val t: Long = 0
) {
    // One-tap preset vocabulary for the editor; any other combination is "custom".
    val preset: String get() = when {
        // "full" also requires no age limit, while "teen" and "kids" ignore ma and ta.
        !w && !a && s && !aged -> "full"
        !w && a && !s && q && r -> "teen"
        w && a && !s && !q && !r -> "kids"
        else -> "custom"
    }
    // Restriction weight: `w` counts double, every other restriction once.
    val score: Int get() = (if (w) 2 else 0) + (if (a) 1 else 0) + (if (!s) 1 else 0) + (if (aged) 1 else 0)
    /**
     * A limit of 99 or above counts as no limit. This feeds score, so the teen preset scores 3 and
     * the kids preset scores 5.
     */
    val aged: Boolean get() = ma < 99 || ta < 99
    val main: Boolean get() = id == "main"
    // Any key other than "teen" or "kids" applies the unrestricted settings.
    fun asPreset(k: String): Profile = when (k) {
        "teen" -> copy(w = false, a = true, s = false, q = true, r = true, ma = 13, ta = 14)
        "kids" -> copy(w = true, a = true, s = false, q = false, r = false, ma = 10, ta = 7)
        else -> copy(w = false, a = false, s = true, q = true, r = true, ma = 99, ta = 99, un = false)
    }
    /**
     * Uses the same short keys and 1/0 flags that parse reads, including "lm" for lim and "pc" for
     * pic. The id is not stored, so parse must be given it separately.
     */
    fun json(): String = JSONObject()
        .put("n", name).put("c", c).put("s", if (s) 1 else 0).put("q", if (q) 1 else 0)
        .put("r", if (r) 1 else 0).put("a", if (a) 1 else 0).put("w", if (w) 1 else 0)
        .put("lm", lim).put("bs", bs).put("be", be).put("st", st).put("rl", if (rl) 1 else 0)
        .put("ha", if (ha) 1 else 0).put("pc", pic).put("au", au).put("su", su)
        .put("gl", gl).put("ma", ma).put("ta", ta).put("un", if (un) 1 else 0).put("t", t).toString()

    companion object {
        // Returns null instead of throwing when the text is not a JSON object. Missing keys fall
        // back to the constructor defaults, and any flag value other than 1 reads as false.
        fun parse(id: String, v: String): Profile? = runCatching {
            val obj = JSONObject(v)
            // ma and ta are taken as stored, without clamping.
            Profile(
                id = id, name = obj.optString("n", "").ifBlank { if (id == "main") "Main" else "Profile" },
                c = obj.optInt("c", 0), s = obj.optInt("s", 1) == 1,
                q = obj.optInt("q", 1) == 1, r = obj.optInt("r", 1) == 1,
                a = obj.optInt("a", 0) == 1, w = obj.optInt("w", 0) == 1,
                lim = obj.optInt("lm", 0), bs = obj.optInt("bs", -1), be = obj.optInt("be", -1),
                st = obj.optInt("st", 0).coerceIn(0, 2), rl = obj.optInt("rl", 1) == 1,
                ha = obj.optInt("ha", 1) == 1, pic = obj.optInt("pc", 0).coerceIn(0, 2),
                au = obj.optString("au", ""), su = obj.optString("su", ""),
                gl = obj.optInt("gl", 0).coerceIn(0, 2),
                ma = obj.optInt("ma", 99), ta = obj.optInt("ta", 99),
                un = obj.optInt("un", 0) == 1,
                t = obj.optLong("t", 0)
            )
        }.getOrNull()
    }
}
