/*
 * Returns null for every input, so no item gets a content type.
 */
package tv.evvodex.app

internal object VodDetailEpisodeNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
