/*
 * Toggles a VPN profile's favourite mark and shows a toast naming the change.
 */
package tv.evvodex.app

internal class VpnFavouriteToggleAction(
    private val p: VpnProfile,
    private val favs: Set<String>
) : Function0<Unit> {
    override operator fun invoke() {
        Vpn.toggleFav(p.id)
        // favs is the set given at construction, so an id found there reads "removed from".
        Nav.toast =
            "${p.name} ${if (favs.contains(p.id.toString())) "removed from" else "added to"} favourites"
    }
}
