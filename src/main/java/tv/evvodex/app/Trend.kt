/*
 * Immutable trending entry; year may be null, and tmdb defaults to empty.
 */
package tv.evvodex.app

data class Trend(
    val rank: Int,
    val title: String,
    val year: Int?,
    val rating: Double,
    val poster: String,
    val backdrop: String,
    val overview: String,
    val tmdb: String = "",
)
