package tv.evvodex.app

/** One entry of the notices feed returned by [Notices.fetch]. */
data class Notice(
    val id: Int,
    val title: String,
    val body: String,
    val severity: String,
    val display: String,    // "inbox" entries are not recorded as shown
    val sent: String,
    val secs: Int = 0,
)
