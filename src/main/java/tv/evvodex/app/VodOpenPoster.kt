/*
 * Click handler object that passes its stored ck and item to open.
 */
package tv.evvodex.app

internal class VodOpenPoster(
    private val item: Item,
    private val ck: String,
) : () -> Unit {
    override fun invoke() { open(ck, item) }
}
