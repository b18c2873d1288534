/*
 * Talks to one provider's player_api.php endpoint and turns its JSON into the app's channel,
 * category, series, episode, movie and guide models, and also builds playback, catch-up and XMLTV
 * URLs. The mutable `base` is shared state: `arr` and `obj` set it to each server they try, and
 * `download` sets it to the server that succeeded. Every URL builder reads `base`, so URLs point
 * at whichever server a request last used. The server timezone and connection limit are cached in
 * the companion per credential fingerprint `key`, so they outlive any single instance.
 */
package tv.evvodex.app

import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class Xtream(private val svc: Svc) {
    // Huella del proveedor: primeros 8 bytes del SHA-1 de servidor|usuario|clave, en hex
    val key = MessageDigest.getInstance("SHA-1")
        .digest("${svc.server}|${svc.user}|${svc.pass}".toByteArray())
        .take(8).joinToString("") { "%02x".format(it) }

    /**
     * Always starts from the primary server, then tries the backups in order. A body starting with
     * "[" is parsed. An empty body, "null" or a JSON object such as an error reply gives an empty
     * array. Any other text, such as an HTML page, moves on to the next server without recording
     * an exception.
     */
    private suspend fun arr(action: String, extra: String = ""): JSONArray {
        var last: Exception? = null
        for (svrBase in listOf(svc.server) + svc.backups) {
            base = svrBase
            try {
                val raw = Net.getText(api(action, extra), Net.bulk).trim()
                if (raw.startsWith("[")) return JSONArray(raw)
                if (raw == "" || raw == "null" || raw.startsWith("{")) return JSONArray()
            } catch (e: Exception) { last = e }
        }
        // `last` is null when every server answered with unusable text and none threw, so the
        // fallback ApiErr is raised then.
        throw last ?: ApiErr("No response from the provider.")
    }

    private suspend fun obj(action: String, extra: String = ""): JSONObject {
        var last: Exception? = null
        // Tries the current `base` first, so the server that last answered gets priority, then the
        // backups, then the primary. The primary may appear twice if it is also `base`.
        for (svrBase in listOf(base) + svc.backups + svc.server) {
            base = svrBase
            // A network error or a body that is not a JSON object both count as a failure and move
            // on to the next server.
            try { return JSONObject(Net.getText(api(action, extra), Net.bulk)) } catch (e: Exception) { last = e }
        }
        throw last ?: ApiErr("No response from the provider.")
    }

    /**
     * Starts at the primary server. `arr` and `obj` overwrite it on every attempt, while
     * `download` overwrites it only on success.
     */
    private var base = svc.server

    // URLs de catch-up (ruta /timeshift y timeshift.php) con la hora en la zona del servidor
    suspend fun catchupUrls(streamId: Int, start: Long, duration: Int): List<String> {
        // Fetched once per fingerprint. The reply to an empty action is read for
        // server_info.timezone. A blank value or any failure falls back to UTC, and that fallback
        // is cached too, so it is not retried.
        val zone = tzCache[key] ?: run {
            val tz = runCatching {
                val tzName = obj("").optJSONObject("server_info")?.let { str(it, "timezone") } ?: ""
                TimeZone.getTimeZone(if (tzName.isBlank()) "UTC" else tzName)
            }.getOrDefault(TimeZone.getTimeZone("UTC"))
            tzCache[key] = tz
            tz
        }
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        fmt.timeZone = zone
        // `start` is in epoch seconds, hence the ×1000 for Date. In a UTC+2 zone, an instant at
        // 10:30 UTC is written as "12-30" in the HH-mm part.
        val s = fmt.format(Date(start * 1000))
        return listOf(
            "$base/timeshift/${enc(svc.user)}/${enc(svc.pass)}/$duration/$s/$streamId.ts",
            "$base/streaming/timeshift.php?username=${enc(svc.user)}&password=${enc(svc.pass)}&stream=$streamId&start=$s&duration=$duration"
        )
    }

    /**
     * Runs on the IO dispatcher. The candidate list is deduplicated and ordered as current base,
     * primary, then backups.
     */
    suspend fun download(action: String, dest: File) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        var last: Exception? = null
        for (svrBase in (listOf(base) + svc.server + svc.backups).distinct()) {
            try {
                val url = svrBase + "/player_api.php?username=${enc(svc.user)}&password=${enc(svc.pass)}&action=$action"
                Disk.download(url, dest)
                base = svrBase   // el servidor que respondió queda fijado
                return@withContext
            } catch (e: Exception) { last = e }
        }
        throw last ?: ApiErr("No response from the provider.")
    }

    // Canales en vivo
    suspend fun live(): List<Chan> {
        val cats = arr("get_live_streams")
        return objs(cats).mapIndexed { i, o ->
            val sid = o.optInt("stream_id")
            // When "num" is missing, the channel number is its 1-based position in the reply.
            val num = o.optInt("num", i + 1)
            // Días de catch-up (0 si el canal no archiva)
            val dur = if (o.optInt("tv_archive") == 1) o.optInt("tv_archive_duration", 1).coerceAtLeast(1) else 0
            // Archive days, worked through: tv_archive=1 with duration 0 or missing gives 1,
            // tv_archive=1 with 7 gives 7, and any other tv_archive gives 0.
            Chan(sid, num, str(o, "name"), str(o, "stream_icon"), str(o, "category_id"),
                str(o, "epg_channel_id"), "", dur)
        }
    }
    suspend fun liveCats(): List<Cat> =
        objs(arr("get_live_categories")).map { Cat(str(it, "category_id"), str(it, "category_name")) }

    // Conexiones simultáneas permitidas
    suspend fun maxConns(): Int {
        // A cached value skips the network call entirely.
        conCache[key]?.let { return it }
        // The value is parsed as a double and truncated, so "2.0" and "2.9" both give 2. A missing
        // or unparsable value, or any throwable, gives 0.
        val mc = try { obj("").optJSONObject("user_info")?.let { str(it, "max_connections") }?.toDoubleOrNull()?.toInt() ?: 0 }
                 catch (e: Throwable) { 0 }
        if (mc > 0) conCache[key] = mc   // solo se cachea un valor válido
        return mc
    }

    // Series (sin temporadas todavía)
    suspend fun series(): List<Show> = objs(arr("get_series")).map { o ->
        val bd = o.optJSONArray("backdrop_path")?.let { strs(it) }?.firstOrNull() ?: ""
        Show(o.optInt("series_id"), str(o, "name"), str(o, "cover"),
            str(o, "category_id"), dbl(o, "rating"), lng(o, "last_modified"),
            yearOf(str(o, "name"), str(o, "releaseDate").ifBlank { str(o, "release_date") }), bd, normTitle(str(o, "name")),
            str(o, "plot"))
    }
    suspend fun seriesCats(): List<Cat> =
        objs(arr("get_series_categories")).map { Cat(str(it, "category_id"), str(it, "category_name")) }

    // Ficha + temporadas/episodios de una serie
    suspend fun seriesEpisodes(seriesId: Int): Pair<VodInfo, List<Episode>> {
        val r = obj("get_series_info", "&series_id=$seriesId")
        val info = r.optJSONObject("info") ?: JSONObject()
        val eps = ArrayList<Episode>()
        val epsObj = r.optJSONObject("episodes")
        if (epsObj != null) {
            // Each key of "episodes" is a season, mapped to an array of episode objects. Keys
            // whose value is not an array are skipped.
            val keys = epsObj.keys()
            while (keys.hasNext()) {
                val seasonKey = keys.next()
                val arr = epsObj.optJSONArray(seasonKey) ?: continue
                for (e in objs(arr)) {
                    val episodeInfo = e.optJSONObject("info")
                    // A non-numeric id becomes 0. The season comes from the episode's own field,
                    // then from the season key, then defaults to 1. The extension defaults to mp4.
                    // Seconds are integer-divided into minutes, so 5430 gives 90.
                    eps.add(Episode(str(e, "id").toIntOrNull() ?: 0,
                        str(e, "season").toIntOrNull() ?: seasonKey.toIntOrNull() ?: 1,
                        str(e, "episode_num").toIntOrNull() ?: 0, str(e, "title"),
                        str(e, "container_extension").ifBlank { "mp4" },
                        episodeInfo?.let { str(it, "plot") } ?: "",
                        episodeInfo?.let { str(it, "movie_image") } ?: "",
                        ((episodeInfo?.let { lng(it, "duration_secs") } ?: 0L) / 60).toInt()))
                }
            }
        }
        val bd = info.optJSONArray("backdrop_path")?.let { strs(it) }?.firstOrNull() ?: ""
        // Duration is left empty here. The year is the first four characters of releaseDate, so a
        // blank date gives an empty year.
        val vi = VodInfo(str(info, "plot"), str(info, "cast"),
            str(info, "director"), str(info, "genre"), "", bd, str(info, "releaseDate").take(4), dbl(info, "rating"), str(info, "youtube_trailer"))
        // Orden por temporada y, dentro de ella, por episodio
        return Pair(vi, eps.sortedWith(compareBy({ it.season }, { it.num })))
    }

    // Películas (VOD)
    suspend fun vod(): List<Vod> = objs(arr("get_vod_streams")).map { o ->
        Vod(o.optInt("stream_id"), str(o, "name"), str(o, "stream_icon"),
            str(o, "category_id"), dbl(o, "rating"), str(o, "container_extension").ifBlank { "mp4" },
            lng(o, "added"), yearOf(str(o, "name"),
                str(o, "year").ifBlank { str(o, "releasedate") }), normTitle(str(o, "name")))
    }
    suspend fun vodCats(): List<Cat> =
        objs(arr("get_vod_categories")).map { Cat(str(it, "category_id"), str(it, "category_name")) }

    // Ficha de una película
    suspend fun vodInfo(id: Int): VodInfo {
        val r = obj("get_vod_info", "&vod_id=$id")
        val i = r.optJSONObject("info") ?: JSONObject()
        // Uses the first element when backdrop_path is an array. Otherwise it reads backdrop_path
        // as a plain string.
        val bd = i.optJSONArray("backdrop_path")?.let { strs(it) }?.firstOrNull() ?: str(i, "backdrop_path")
        val pl = str(i, "plot").ifBlank { str(i, "description") }
        val cast = str(i, "cast").ifBlank { str(i, "actors") }
        // The year comes from "releasedate", falling back to "releaseDate", and keeps only the
        // first four characters.
        return VodInfo(pl, cast, str(i, "director"), str(i, "genre"), str(i, "duration"),
            bd, str(i, "releasedate").ifBlank { str(i, "releaseDate") }.take(4), dbl(i, "rating"), str(i, "youtube_trailer"))
    }
    /**
     * Like liveUrl and vodUrl, this uses whatever `base` holds at call time.
     */
    fun episodeUrl(id: Int, ext: String): String =
        "$base/series/${enc(svc.user)}/${enc(svc.pass)}/$id.$ext"
    fun liveUrl(id: Int, fmt: String): String =
        "$base/live/${enc(svc.user)}/${enc(svc.pass)}/$id.$fmt"
    fun vodUrl(id: Int, ext: String): String =
        "$base/movie/${enc(svc.user)}/${enc(svc.pass)}/$id.$ext"

    // URL del EPG XMLTV: la configurada o, si no hay, la del proveedor
    fun xmltvUrl(): String {
        val epgUrl = svc.epgUrl
        // A configured EPG URL is returned verbatim, without adding credentials.
        return if (epgUrl.isBlank()) "$base/xmltv.php?username=${enc(svc.user)}&password=${enc(svc.pass)}" else epgUrl
    }

    // Zona horaria del servidor ("" si no la informa o falla)
    suspend fun serverTz(): String =
        try { obj("").optJSONObject("server_info")?.let { str(it, "timezone") } ?: "" } catch (e: Throwable) { "" }

    /**
     * `extra` is appended raw and must begin with "&". `action` is not encoded.
     */
    private fun api(action: String, extra: String = ""): String =
        "$base/player_api.php?username=${enc(svc.user)}&password=${enc(svc.pass)}&action=$action$extra"

    // EPG corto de un canal (título y descripción vienen en Base64)
    suspend fun shortEpg(streamId: Int, limit: Int = 6): List<Prog> {
        // Entries whose stop is not after start are dropped. This includes entries where both
        // timestamps are missing and read as 0.
        val r = obj("get_short_epg", "&stream_id=$streamId&limit=$limit")
        val listings = r.optJSONArray("epg_listings") ?: return emptyList()
        return objs(listings)
            .map { Prog(b64(str(it, "title")), b64(str(it, "description")),
                lng(it, "start_timestamp"), lng(it, "stop_timestamp")) }
            .filter { it.end > it.start }
    }

    /**
     * If the text is not valid Base64, the decode throws and the original string is returned
     * unchanged.
     */
    private fun b64(s: String): String =
        try { String(android.util.Base64.decode(s, android.util.Base64.DEFAULT), Charsets.UTF_8) } catch (e: Exception) { s }
    /**
     * Form encoding, so a space becomes "+".
     */
    private fun enc(v: String): String = java.net.URLEncoder.encode(v, "UTF-8")

    /**
     * Because the maps live in the companion, a new Xtream built with the same server, user and
     * password reuses earlier results.
     */
    private companion object {
        /** Cachés de sesión por huella de proveedor. */
        val tzCache = HashMap<String, TimeZone>()
        // Holds only positive limits, so a failed or zero lookup is retried on the next call.
        val conCache = HashMap<String, Int>()
    }
}
