/*
 * Cancel handler for the last-channel prompt; it resets Nav.lastAsk to false.
 */
package tv.evvodex.app

internal object LastChannelAskCancel : () -> Unit { override fun invoke() { Nav.lastAsk = false } }
