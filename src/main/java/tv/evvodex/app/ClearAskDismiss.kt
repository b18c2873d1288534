/*
 * Resets Nav.clearAsk to false, the same effect as ClearAskCancel.
 */
package tv.evvodex.app

internal object ClearAskDismiss : () -> Unit { override fun invoke() { Nav.clearAsk = false } }
