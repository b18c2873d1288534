/*
 * Keys list items by channel id, ignoring their index position.
 */
package tv.evvodex.app

object ChanIdKey : (Int, Chan) -> Any {
    override fun invoke(p1: Int, p2: Chan): Any {
        return p2.id
    }
}
