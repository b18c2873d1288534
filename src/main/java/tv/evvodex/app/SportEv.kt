package tv.evvodex.app

/** One sports fixture. */
data class SportEv(
    val id: String,
    val sport: String,
    val league: String,
    val name: String,
    val home: String,
    val away: String,
    val homeBadge: String,
    val awayBadge: String,
    val leagueBadge: String,
    val thumb: String,
    val start: String,
    val status: String,
    val hs: Int?,
    val aws: Int?,
    val venue: String,
    val channels: List<String>,
)
