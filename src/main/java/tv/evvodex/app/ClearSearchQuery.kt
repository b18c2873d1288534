/*
 * Resets the shared search query in Nav.gq to an empty string.
 */
package tv.evvodex.app

internal object ClearSearchQuery : () -> Unit { override fun invoke() { Nav.gq = "" } }
