/*
 * Callback bound to one channel that passes it to Repo.toggleFavToast.
 */
package tv.evvodex.app

internal class GuideFavToast(private val c: Chan) : () -> Unit { override fun invoke() { Repo.toggleFavToast(c) } }
