/*
 * A shared zero-argument callback whose call does nothing.
 */
package tv.evvodex.app

internal object BtnNoop : () -> Unit { override fun invoke() {} }
