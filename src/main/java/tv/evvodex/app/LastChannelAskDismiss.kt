/*
 * Resets Nav.lastAsk to false, the same effect as LastChannelAskCancel.
 */
package tv.evvodex.app

internal object LastChannelAskDismiss : () -> Unit { override fun invoke() { Nav.lastAsk = false } }
