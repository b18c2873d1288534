/*
 * Turns provider JSON list files into in-memory lists of live channels, series and movies. Each
 * parser passes JList.read the set of keys it uses, plus a callback that receives one row at a
 * time through typed getters and appends a built object to a presized list. Rows without a numeric
 * id are skipped. Series and movies also get a year from yearOf and a normalized title from
 * normTitle. Channels get a lowercase name and an archive length in days.
 */
@file:JvmName("RepoKt")

package tv.evvodex.app

import java.io.File
import java.util.Locale

// =============================================================================
//  § LIVE PARSE  -  stream_id, name, stream_icon, num, tv_archive, category_id
// =============================================================================

internal val CAT_KEYS = setOf("category_id", "category_name")
/**
 * Holds every key parseLive reads; the VOD and series sets likewise match the keys their parsers
 * read.
 */
private val LIVE_KEYS = setOf("stream_id", "num", "name", "stream_icon", "category_id", "epg_channel_id", "tv_archive", "tv_archive_duration")
private val VOD_KEYS  = setOf("stream_id", "name", "stream_icon", "category_id", "rating", "container_extension", "added", "year", "releasedate")
/**
 * Both releaseDate and release_date are listed because parseSeries falls back from one spelling to
 * the other.
 */
private val SER_KEYS  = setOf("series_id", "name", "cover", "category_id", "rating", "last_modified", "releaseDate", "release_date", "backdrop_path", "plot")

/**
 * EPG lookup key for a channel: its epg id, or `sid:` + stream id when the
 * provider leaves epg_channel_id blank.
 */
val Chan.ek: String get() = epgId.ifBlank { "sid:$id" }

internal fun parseLive(f: File): List<Chan> {
    val out = ArrayList<Chan>(4096)
    // idx counts every row, including rows later skipped for a missing stream_id, so a fallback
    // num of 3 means the third row read.
    var idx = 0
    JList.read(f, LIVE_KEYS) { m ->
        idx++
        val id = m.i("stream_id") ?: return@read
        val nm = m.s("name")
        // When the provider omits `num`, fall back to the running row counter.
        val num = m.i("num") ?: idx
        val logo = m.s("stream_icon")
        val catId = m.s("category_id")
        val epgId = m.s("epg_channel_id")
        val nameLc = nm.lowercase(Locale.ROOT)
        // tv_archive flag + duration in days (at least 1 when archived).
        val hasArc = m.i("tv_archive") == 1
        // tv_archive=1 with the duration missing or 0 gives 1 day; any other tv_archive value
        // gives 0 even when a duration is present.
        val arcDays = if (hasArc) (m.i("tv_archive_duration") ?: 1).coerceAtLeast(1) else 0
        out.add(Chan(id, num, nm, logo, catId, epgId, nameLc, arcDays))
    }
    return out
}

// =============================================================================
//  § SERIES / VOD
// =============================================================================

internal fun parseSeries(f: File): List<Show> {
    val out = ArrayList<Show>(4096)
    JList.read(f, SER_KEYS) { m ->
        val id = m.i("series_id") ?: return@read
        val nm = m.s("name")
        // The year source is releaseDate when non-blank, otherwise release_date.
        out.add(
            Show(
                id = id,
                name = nm,
                icon = m.s("cover"),
                cat = m.s("category_id"),
                rating = m.d("rating"),
                added = m.l("last_modified"),
                year = yearOf(nm, if (m.s("releaseDate").isNotBlank()) m.s("releaseDate") else m.s("release_date")),
                backdrop = m.s("backdrop_path"),
                norm = normTitle(nm), // Normalized title, stored with the item for search/filter.
                plot = m.s("plot"),
            )
        )
    }
    return out
}

internal fun parseVod(f: File): List<Vod> {
    val out = ArrayList<Vod>(8192)
    JList.read(f, VOD_KEYS) { m ->
        val id = m.i("stream_id") ?: return@read
        val nm = m.s("name")
        // A blank container_extension becomes mp4, and the year field wins over releasedate unless
        // it is blank.
        out.add(
            Vod(
                id = id,
                name = nm,
                icon = m.s("stream_icon"),
                cat = m.s("category_id"),
                rating = m.d("rating"),
                ext = m.s("container_extension").ifBlank { "mp4" },
                added = m.l("added"),
                year = yearOf(nm, if (m.s("year").isBlank()) m.s("releasedate") else m.s("year")),
                norm = normTitle(nm), // Normalized title for filters/search.
            )
        )
    }
    return out
}
