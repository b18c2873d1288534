package tv.evvodex.app

// ─── MODELOS ─────────────────────────────────────────────────────────────────
data class Vod(val id: Int, val name: String, val icon: String, val cat: String, val rating: Double, val ext: String, val added: Long, val year: Int?, val norm: String)
