/*
 * Cancel handler for the clear-cache prompt; it only sets Nav.clearAsk to false.
 */
package tv.evvodex.app

internal object ClearAskCancel : () -> Unit { override fun invoke() { Nav.clearAsk = false } }
