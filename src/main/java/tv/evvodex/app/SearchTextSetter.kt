/*
 * Stores the given search text in Nav.gq, replacing the previous value.
 */
package tv.evvodex.app

internal object SearchTextSetter : Function1<String, Unit> { override fun invoke(text: String) { Nav.gq = text } }
