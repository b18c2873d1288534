/*
 * Each call clears Nav.detail by setting it to null.
 */
package tv.evvodex.app

internal object VodDetailScreenClose : () -> Unit {
    override fun invoke() {
        Nav.detail = null
    }
}
