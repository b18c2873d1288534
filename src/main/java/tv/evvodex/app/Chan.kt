package tv.evvodex.app

// One live channel.
data class Chan(
    val id: Int,
    val num: Int,
    val name: String,
    val icon: String,
    val cat: String,      // category id
    val epgId: String,
    val norm: String,
    val arch: Int = 0,
)
