/*
 * Supplies the current search text by reading Nav.gq on each call.
 */
package tv.evvodex.app

internal object SearchTextProvider : Function0<String> { override fun invoke(): String = Nav.gq }
