/*
 * Adapts a Show to Item, taking each property from the show.
 */
package tv.evvodex.app

data class SItem(val s: Show) : Item {
    override val id = s.id
    override val title = s.name
    override val img = s.icon
    override val rating = s.rating
    override val cat = s.cat
}
