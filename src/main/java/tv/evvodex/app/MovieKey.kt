/*
 * Builds a movie's list key as "m" plus its id, so id 42 gives "m42".
 */
package tv.evvodex.app

internal object MovieKey : (Vod) -> Any {
    override fun invoke(m: Vod): Any = "m${m.id}"
}
