/*
 * Callback that stores each new search string in the shared Nav.gq.
 */
package tv.evvodex.app

private object VodQueryChange : (String) -> Unit {
    override fun invoke(s: String) {
        Nav.gq = s
    }
}
