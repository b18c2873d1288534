package tv.evvodex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Matched against already-lowercased text, so the alternatives only need lowercase forms.
 * Bracketed text and "(yyyy)" are also removed.
 */
private val reTags = Regex("\\(\\d{4}\\)|\\[[^\\]]*]|\\b(4k|uhd|fhd|hd|sd|hevc|h265|x265|hdr|hdr10|1080p|720p|2160p|multi|dual|vip|raw|sub|dub|us|uk)\\b")

/**
 * Strips a 2–3 letter lead such as "uk: " or "en | ".
 */
private val rePrefix = Regex("^[a-z]{2,3}\\s*[|:\\-]\\s*")

private val reNon = Regex("[^a-z0-9]+")

private val reYearParen = Regex("\\((19|20)\\d{2}\\)")

private val reYear = Regex("(19|20)\\d{2}")

private val chanStop = setOf("hd", "fhd", "uhd", "sd", "4k", "hevc", "tv",
        "channel", "ch", "live", "plus", "us", "uk", "de", "fr", "es", "it", "multi", "vip", "raw")

private val reBrk = Regex("\\[[^\\]]*]|\\([^)]*\\)")

/** Channel-name tokens, generic words stripped ("UK: Sky News HD" -> [sky, news]). */
fun chanTokens(s: String): Set<String> =
    reNon.split(s.lowercase().replace(reBrk, " "))
        .filter { it.isNotBlank() && it !in chanStop && it.length != 1 }.toSet()

/** JSON field -> string, "" when missing/null. */
fun JSONObject.str(k: String): String = if (isNull(k)) "" else opt(k).toString()

/** JSONArray -> List<String>. */
fun JSONArray.strs(): List<String> = (0 until length()).map { optString(it) }

/** Release year from a name ("(2021)" preferred) else a 19xx/20xx in alt. */
fun yearOf(name: String, alt: String? = null): Int? {
    return (reYearParen.find(name)?.value?.substringAfter('(')?.substringBefore(')')
        ?: reYear.find(alt ?: return null)?.value
        ?: return null).toInt()
}

/** Token overlap score (0..1) between broadcaster tokens and normalized channel tokens. */
fun chanScore(broadcaster: String, channelNorm: Set<String>, b: Set<String> = chanTokens(broadcaster)): Double {
    if (b.isEmpty() || channelNorm.isEmpty()) return 0.0
    // No shared token means a score of 0 regardless of set sizes.
    val overlap = b.intersect(channelNorm).size.toDouble(); if (overlap == 0.0) return 0.0
    val jaccard = overlap / b.size; val covered = overlap / channelNorm.size
    // Both ratios are at most 1, so the result stays in 0..1. With b={sky,news} and
    // channelNorm={sky,news,sports}: 0.3·(2/3)+0.7·1 = 0.9.
    return 0.3 * covered + 0.7 * jaccard
}

/** Numeric field -> Double, 0 when missing. */
fun JSONObject.dbl(k: String): Double = str(k).toDoubleOrNull() ?: 0.0

/** Numeric field -> Long, 0 when missing. Handles number or string. */
fun JSONObject.lng(k: String): Long = str(k).toDoubleOrNull()?.toLong() ?: 0L

/** Normalized title: lowercase, provider prefix and quality/year tags dropped,
 *  non-alphanumerics collapsed, leading "the " removed. */
fun normTitle(s: String): String {
    // The prefix is removed before tags so "uk: " is not split by reNon first. For "UK: The Office
    // (2005) [HD]", the steps give "the office (2005) [hd]", then "the office", then "office".
    val lowered = s.lowercase().replace('&', ' ').replace(rePrefix, "")
    return lowered.replace(reTags, " ").replace(reNon, " ").trim()
        .removePrefix("the ").trim()
}

/** JSONArray -> List<JSONObject> (skips non-object entries). */
fun JSONArray.objs(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

// The plain forms that callers use beside the extension forms above (one JVM name each).
@JvmName("strOf") fun str(o: JSONObject, k: String): String = o.str(k)
@JvmName("strsOf") fun strs(a: JSONArray): List<String> = a.strs()
@JvmName("dblOf") fun dbl(o: JSONObject, k: String): Double = o.dbl(k)
@JvmName("lngOf") fun lng(o: JSONObject, k: String): Long = o.lng(k)
@JvmName("objsOf") fun objs(a: JSONArray): List<JSONObject> = a.objs()
