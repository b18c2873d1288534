package tv.evvodex.app

// Adapts a Vod to the common Item shape.
internal data class MItem(val v: Vod) : Item {
    /**
     * Each value is read from v once, when the MItem is built.
     */
    override val id = v.id
    override val title = v.name
    override val img = v.icon
    override val rating = v.rating
    override val cat = v.cat
}
