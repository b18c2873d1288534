package tv.evvodex.app

// PlayReq — the parameters the player needs to start a stream.
data class PlayReq(
    val title: String,
    val urls: List<String>,
    val live: Boolean = false,
    val posKey: String = "",
    val chans: List<Chan> = emptyList(),
    val index: Int = 0,
    val subtitle: String = "",
    val replayOf: Int = 0,
    val shift: Long = 0L,
    /** Additional live stream URLs. */
    val liveUrls: List<String> = emptyList(),
    /** Xtream source, if any; null otherwise. */
    val xt: Xtream? = null,
)
