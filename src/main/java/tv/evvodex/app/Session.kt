/*
 * Builds a Session from a JSON object, turning its services and systems arrays into Svc and Sys
 * lists. The svc method then finds a service by its id.
 */
package tv.evvodex.app

import org.json.JSONArray
import org.json.JSONObject

data class Session(
    val token: String,
    val client: String,
    val services: List<Svc>,
    val systems: List<Sys>,
) {
    /**
     * A null id, or an id with no match, gives null. When ids are duplicated, the first one listed
     * wins.
     */
    fun svc(id: Int?) = id?.let { i -> services.firstOrNull { it.id == i } }

    companion object {
        /** A section id; null when the sections object or the key is missing or JSON null. */
        private fun parseSectionId(s: JSONObject?, key: String): Int? =
            if (s == null || s.isNull(key)) null else s.optInt(key)

        fun parse(j: JSONObject): Session {
            // A missing array becomes an empty list. Trailing slashes are removed from the server
            // and backup URLs, and each show flag defaults to true when it is absent.
            val services = (j.optJSONArray("services") ?: JSONArray()).objs().map { o ->
                Svc(
                    id = o.optInt("id"), label = str(o, "label"), server = str(o, "server").trimEnd('/'),
                    backups = (o.optJSONArray("backup_servers") ?: JSONArray()).strs().map { it.trimEnd('/') },
                    epgUrl = str(o, "epg_url"), user = str(o, "username"), pass = str(o, "password"),
                    live = o.optBoolean("show_live", true), vod = o.optBoolean("show_vod", true),
                    series = o.optBoolean("show_series", true),
                )
            }
            val systems = (j.optJSONArray("systems") ?: JSONArray()).objs().map { o ->
                val s = o.optJSONObject("sections")
                Sys(str(o, "id"), str(o, "name"), parseSectionId(s, "live"), parseSectionId(s, "vod"), parseSectionId(s, "series"))
            }
            // A missing client object gives an empty client name.
            return Session(str(j, "token"), j.optJSONObject("client")?.let { str(it, "name") } ?: "", services, systems)
        }
    }
}
