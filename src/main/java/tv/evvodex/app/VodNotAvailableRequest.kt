package tv.evvodex.app

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Submit a "not available" catalog request to the panel for [t].
 * Posts title/year/tmdb/poster + the current playlist name, then marks the
 * request as sent. Errors surface via [msg].
 */
internal suspend fun requestNotAvailable(kind: String, t: Trend, plName: String, sent: MutableState<Boolean>, state: MutableState<String>, msg: MutableState<String>) {
    try {
        Net.panel(
            "requests",
            "POST",
            JSONObject().put("kind", kind)
                .put("title", t.title)
                .put("year", t.year ?: 0)
                .put("source", "trending")
                .put("tmdb", t.tmdb)
                .put("poster", t.poster)
                .put("playlists", JSONArray().also { a -> if (!plName.isBlank()) a.put(plName) })
        )
        // Set only when the panel call returns without throwing. An ApiErr leaves sent and state
        // unchanged, and other exceptions propagate. The message line tells of the fresh request.
        sent.value = true; state.value = "requested"; msg.value = "Sent \u2014 thanks! Your provider will check it."
    } catch (e: ApiErr) { msg.value = e.msg }
}
