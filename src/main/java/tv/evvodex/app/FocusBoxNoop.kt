/*
 * One reusable zero-argument function object with an empty body.
 */
package tv.evvodex.app

internal object FocusBoxNoop : () -> Unit { override fun invoke() {} }
