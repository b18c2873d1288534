/*
 * Stay button handler; it resets Nav.exitAsk to false and nothing else.
 */
package tv.evvodex.app

internal object ExitAskStay : () -> Unit { override fun invoke() { Nav.exitAsk = false } }
