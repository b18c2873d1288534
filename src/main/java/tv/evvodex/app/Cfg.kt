package tv.evvodex.app

import android.content.Context
import android.graphics.Color
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

// ---- Baked config -------------------------------------------------------------
// A `config.json` asset brands the install. Without a baked panel, the brand,
// panel and uid persisted at login are restored instead.

// ---- App brand ---------------------------------------------------------------
object Cfg {
    var uid   = ""
    var panel = ""

    // Branding — baked from config.json, otherwise set by the `brand` block passed
    // to applyBrand. Defaults are the generic brand.
    var name      by mutableStateOf("Nova TV")
    var accent    by mutableIntStateOf(0xFF18D2FF.toInt())   // brand accent
    var poweredBy by mutableStateOf(true)
    var logo      by mutableStateOf("")   // path relative to the panel's /api/v1/
    var baked      = false   // true = config.json baked in; applyBrand won't override

    fun load(ctx: Context) {
        try {
            val j = JSONObject(
                ctx.assets.open("config.json").bufferedReader().use { it.readText() }
            )
            uid    = str(j, "uid")
            panel  = str(j, "panel_url").trimEnd('/')
            name   = str(j, "app_name").ifBlank { "Nova TV" }
            // An unparsable or missing colour keeps the current accent instead of failing the
            // whole load.
            accent = runCatching { Color.parseColor(str(j, "accent")) }.getOrDefault(accent)
            poweredBy = j.optBoolean("powered_by", true)
            // Only a non-blank panel_url counts as baked, so a config.json without one still lets
            // the login brand apply.
            baked = panel.isNotBlank()
        } catch (e: Exception) { /* no baked config */ }

        // Not baked: restore the brand, panel and uid persisted at login.
        if (!baked) {
            // Restoring passes persist = false so the stored brand is not written back; malformed
            // stored JSON is ignored.
            runCatching { Store.sp.getString("brand", "")?.takeIf { it.isNotBlank() }?.let { applyBrand(JSONObject(it), persist = false) } }
            if (panel.isBlank()) panel = Store.sp.getString("panel", "") ?: ""
            if (uid.isBlank())   uid   = Store.sp.getString("uid", "") ?: ""
        }
        // Last fallback, so panel is never blank after load.
        if (panel.isBlank()) panel = "https://panel.example"
    }

    // Full URL of the brand logo, or null when no logo is set.
    fun logoUrl(): String? = if (logo.isNotBlank()) "${panel}/api/v1/$logo" else null

    /** Apply a brand block and, unless [persist] is false, store it so the next
     *  launch restores it. No-op when baked. */
    fun applyBrand(b: JSONObject, persist: Boolean = true) {
        if (baked) return   // a baked config wins
        str(b, "panel_url").trimEnd('/').let { if (it.startsWith("http")) panel = it }
        str(b, "uid").takeIf { it.isNotBlank() }?.let { uid = it }
        // Name is always reset, blank falling back to the default, whereas a blank uid keeps the
        // previous one.
        str(b, "name").let { name = it.ifBlank { "Nova TV" } }
        runCatching { accent = Color.parseColor(str(b, "accent")) }
        poweredBy = b.optBoolean("powered_by", true)
        logo = str(b, "logo")   // relative path — empty if no logo
        // Drive the UI accent from the brand color.
        ThemeColors.accent = androidx.compose.ui.graphics.Color(accent)
        if (persist) Store.sp.edit().putString("brand", b.toString()).apply()
    }

    /** Forget a runtime-derived brand and return to the defaults.
     *  No-op when baked. */
    fun clearBrand() {
        if (baked) return
        // Also drops the panel and uid persisted at login, so the next launch starts from the
        // defaults.
        Store.sp.edit().remove("brand").remove("panel").remove("uid").apply()
        name = "Nova TV"; accent = 0xFF18D2FF.toInt(); poweredBy = true; logo = ""
        uid = ""; panel = "https://panel.example"
        ThemeColors.accent = androidx.compose.ui.graphics.Color(accent)
    }
}
