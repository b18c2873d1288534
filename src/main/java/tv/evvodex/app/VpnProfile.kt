package tv.evvodex.app

/** VPN server entry. */
data class VpnProfile(
    val id: Int,
    val name: String,
    val protocol: String,
    val country: String,
    val host: String = "",
    val port: Int = 0,
)
