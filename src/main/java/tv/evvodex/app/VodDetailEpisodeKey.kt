/*
 * Maps an episode to its id, which serves as the list item key.
 */
package tv.evvodex.app

internal object VodDetailEpisodeKey : (Episode) -> Any {
    override fun invoke(episode: Episode): Any = episode.id
}
