/*
 * Click handler that passes its stored show to openShow each time it runs.
 */
package tv.evvodex.app

internal class OpenShowAction(private val show: Show) : () -> Unit {
    override fun invoke() { openShow(show) }
}
