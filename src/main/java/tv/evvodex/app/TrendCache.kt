/*
 * Fetches trending lists by type, maps each JSON item into a Trend and keeps each finished list,
 * so repeat calls for that type skip the network.
 */
package tv.evvodex.app

import org.json.JSONArray
import org.json.JSONObject

/** Caches trending items per type, together with the credit line returned alongside them. */
object TrendCache {
    val items: HashMap<String, List<Trend>> = HashMap()
    /**
     * Shared across types: every fetch that gets a JSON object overwrites it, so it follows the
     * last type fetched.
     */
    var credit: String = ""
    suspend fun get(type: String): List<Trend> {
        items[type]?.let { return it }
        // Empty results, whether from a disabled feature or from any exception, are not stored, so
        // later calls try again.
        if (!Repo.feature("trending")) return emptyList()
        return try {
            val o = Net.panel("trending?type=$type") as JSONObject
            credit = o.str("credit")
            val list = (o.optJSONArray("items") ?: JSONArray()).objs().map { jo ->
                val id = jo.str("id")
                // An id of "tmdb:603" gives tmdb "603"; any other id gives "".
                Trend(
                    jo.optInt("rank"), jo.str("title"), jo.str("year").toIntOrNull(),
                    jo.dbl("rating"), jo.str("poster"), jo.str("backdrop"), jo.str("overview"),
                    if (id.startsWith("tmdb:")) id.removePrefix("tmdb:") else "",
                )
            }
            items[type] = list
            list
        } catch (e: Exception) { emptyList() }
    }
}
