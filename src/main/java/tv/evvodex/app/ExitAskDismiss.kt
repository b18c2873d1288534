/*
 * Resets Nav.exitAsk to false, the same effect as ExitAskStay.
 */
package tv.evvodex.app

internal object ExitAskDismiss : () -> Unit { override fun invoke() { Nav.exitAsk = false } }
