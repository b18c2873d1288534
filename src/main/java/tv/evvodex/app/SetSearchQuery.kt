/*
 * Stores the given text as the shared search query in Nav.gq.
 */
package tv.evvodex.app

internal object SetSearchQuery : Function1<String, Unit> { override fun invoke(it: String) { Nav.gq = it } }
