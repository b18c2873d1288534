/*
 * Starts playing one episode. It records history for the show, then sets Nav.play with the episode
 * URL, the resume key and an "S<season>:E<num>" subtitle.
 */
package tv.evvodex.app

/** Play-episode click action of [VodDetailEpisodeItem]. */
internal class VodDetailPlayAction(
    private val dcat: String,
    private val id: Int,
    private val title: String,
    private val e: Episode
) : () -> Unit {
    override fun invoke() {
        // If the Vpn check blocks or a parental PIN is needed for dcat, the click does nothing.
        if (Vpn.blocked() || Parental.needPin("series", dcat)) return
        addHistory("show", id)
        Nav.play = PlayReq(
            title,
            listOf(Repo.episodeUrl(e)),
            posKey = "ep_${e.id}",
            subtitle = "S${e.season}:E${e.num}  ${e.title}"
        )
    }
}
