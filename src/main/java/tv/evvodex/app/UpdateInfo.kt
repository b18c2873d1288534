package tv.evvodex.app

// ─── AUTO-UPDATE ─────────────────────────────────────────────────────────────
data class UpdateInfo(val code: Int, val name: String, val mandatory: Boolean, val changelog: String, val size: Long, val sha256: String, val cert: String, val url: String, val published: String = "")
